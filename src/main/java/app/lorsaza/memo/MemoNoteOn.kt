package app.lorsaza.memo

/** A memo counts as on until it has expired. */
internal val MemoNote.isOn: Boolean get() = status != "expired"
