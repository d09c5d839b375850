/*
 * Holds ready-made composable lambdas as fields of one object, so each is created once on first
 * use and the same instance is handed out afterwards. They cover room and place entry, four info
 * rows, two cancel labels, a data credit line and a round slider thumb.
 */
package app.lorsaza.memo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object MemoDisplayLambdas {
/**
 * Typing changes only the room; picking a listed choice passes the same string to both onRoom and
 * onPlace.
 */
val roomPlaceFields: @Composable (
    room: String,
    place: String,
    onRoom: (String) -> Unit,
    onPlace: (String) -> Unit,
) -> Unit = { room, _, onRoom, onPlace ->
    MemoTabletRoomNameField(room) { onRoom(it) }
    MemoRoomNameChoices(room, { choice -> onRoom(choice); onPlace(choice) })
}

val metNorwayCredit: @Composable RowScope.() -> Unit = {
    Text("MET Norway · GeoNames · CC BY 4.0")
}

val infoRowA: @Composable (String, String) -> Unit = { title, value -> MemoTabletInfoRow(title, value) }
val infoRowB: @Composable (String, String) -> Unit = { title, value -> MemoTabletInfoRow(title, value) }
val infoRowC: @Composable (String, String) -> Unit = { title, value -> MemoTabletInfoRow(title, value) }
val infoRowD: @Composable (String, String) -> Unit = memoDisplayInfoRowD()

val plainBlock: @Composable () -> Unit = memoDisplayPlainBlock()

val cancelLabelA: @Composable RowScope.() -> Unit = { Text(tr("Cancel", "取消")) }
val cancelLabelB: @Composable RowScope.() -> Unit = { Text(tr("Cancel", "取消")) }
/**
 * Draws a 24 dp brandBlue circle as the thumb, whatever the slider state.
 */
val sliderThumb: @Composable (SliderState) -> Unit = { Box(Modifier.size(24.dp).background(brandBlue, CircleShape)) }
}
