/*
 * Declares a private exception that carries no message or cause.
 */
package app.lorsaza.memo

private class DisplayMediaNotReady : Exception()
