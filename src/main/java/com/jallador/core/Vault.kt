package com.jallador.core

import android.content.Context

/** The earlier credential store; MemoVault reads it for names its own journal has never written. */
class Vault(context: Context) {
    private val preferences = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun get(name: String): String? = preferences.getString(name, null)
}
