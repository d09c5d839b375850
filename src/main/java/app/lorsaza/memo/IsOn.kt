package app.lorsaza.memo

/** A memo is on while it is active or scheduled; withdrawn and archived memos are off. */
fun isOn(note: MemoNote): Boolean = note.status == "active" || note.status == "scheduled"
