package com.jallador.core

import android.app.TimePickerDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.time.LocalTime

/** A time of day in "HH:mm", as FrameSettings keeps it, chosen with the system time picker. */
@Composable
fun TimeSetting(label: String, value: String, enabled: Boolean, onChange: (String) -> Unit) {
    val context = LocalContext.current
    OutlinedButton({
        val time = LocalTime.parse(value)
        TimePickerDialog(context, { _, hour, minute -> onChange("%02d:%02d".format(hour, minute)) }, time.hour, time.minute, true).show()
    }, enabled = enabled) {
        Text("$label: $value")
    }
}
