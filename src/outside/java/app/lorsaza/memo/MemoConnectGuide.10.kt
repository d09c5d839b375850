package app.lorsaza.memo
