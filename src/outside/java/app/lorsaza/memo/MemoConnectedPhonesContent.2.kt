/*
 * Lays out the "connect a phone" screen inside a BoxWithConstraints: it reads the available size,
 * picks a stacked or side-by-side layout and a compact mode, and sizes two cards from that. The
 * download card and the pairing card are built by downloadCardContent and pairingCardContent, then
 * placed with a modifier that decides how they share the space. A header holds the title and a
 * close button that hands the shared state holders to closeAdditionalMemoPairing. The footer
 * switches to a confirm button only once the claimant, the challenge, the online flag and the
 * expiry flag all allow it; confirming sets busy and launches connectAdditionalMemoPhone in the
 * given scope.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because the class implements the composable BoxWithConstraintsScope receiver type, an instance
 * can be passed directly as a BoxWithConstraints content lambda. The MutableState fields are
 * shared with the caller, so writes made here or in the launched work show up in the caller's
 * recomposition.
 */
internal class MemoConnectedPhonesContent(
    private val room: String,
    private val online: Boolean,
    private val busy: MutableState<Boolean>,
    private val challenge: MutableState<ConnectChallenge?>,
    private val claimant: MutableState<AdditionalMemoClaim?>,
    private val open: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val client: MemoClient,
    private val token: String,
    private val refreshCode: MutableIntState,
    private val zone: String,
    private val expired: MutableState<Boolean>,
    private val connection: MemoConnection,
    private val refreshPhones: MutableIntState,
) : @Composable BoxWithConstraintsScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        val maxHeight = boxScope.maxHeight
        val maxWidth = boxScope.maxWidth
        // Tall portrait screens stack the two cards vertically.
        val stacked = maxHeight > maxWidth && maxHeight >= 580.dp
        // Compact mode depends only on height and is independent of stacking. Below 450dp it
        // shrinks the title and spacing and drops the subtitle.
        val compact = maxHeight < 450.dp
        // The width is the smaller of a width share and a height share, after reserving 110dp of
        // height, then clamped to 80–152dp. For example, at 400×800dp the layout is stacked: 120dp
        // against 165.6dp gives 120dp. At 900×400dp the layout is side by side: 198dp against
        // 121.8dp gives 121.8dp.
        val cardWidth = minOf(
            if (stacked) {
                maxWidth * 0.3f
            } else {
                maxWidth * 0.22f
            },
            if (stacked) {
                (maxHeight - 110.dp) * 0.24f
            } else {
                (maxHeight - 110.dp) * 0.42f
            },
        ).coerceIn(80.dp, 152.dp)
        val titleStyle = if (compact) {
            MaterialTheme.typography.titleMedium
        } else {
            MaterialTheme.typography.headlineSmall
        }
        // Both scroll states are remembered at this level, so each card keeps its scroll position
        // across recompositions, including when the layout switches between stacked and side by
        // side.
        val downloadScroll = rememberScrollState()
        val pairingScroll = rememberScrollState()
        // The card builders return composable lambdas instead of drawing right away. This lets the
        // same card content be placed with a different modifier in each layout branch below.
        val showDownloadCard: @Composable (Modifier) -> Unit = downloadCardContent(
            scroll = downloadScroll,
            cardWidth = cardWidth,
            compact = compact,
        )
        val showPairingCard: @Composable (Modifier) -> Unit = pairingCardContent(
            scroll = pairingScroll,
            online = online,
            error = error,
            challenge = challenge,
            refreshCode = refreshCode,
            cardWidth = cardWidth,
            compact = compact,
            zone = zone,
            expired = expired,
            busy = busy,
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
        ) {
            // The minimum height of 46dp keeps the header row stable whether the title style is
            // small or large.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = tr("Connect a phone", "连接手机"),
                    modifier = Modifier.padding(horizontal = 52.dp),
                    style = titleStyle,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // The lambda is remembered against every value it captures, so it is rebuilt
                // whenever one of them changes, including online.
                val closePairing = remember(scope, client, token, busy, challenge, claimant, open, error, online) {
                    {
                        // Busy is checked again at click time, in addition to disabling the
                        // button, so a click that arrives while work is running does nothing.
                        if (!busy.value) {
                            closeAdditionalMemoPairing(
                                online = online,
                                scope = scope,
                                challenge = challenge,
                                claimant = claimant,
                                open = open,
                                error = error,
                                client = client,
                                token = token,
                            )
                        }
                    }
                }
                TextButton(
                    onClick = closePairing,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .semantics { contentDescription = tr("Close connection guide", "关闭连接指引") },
                    enabled = !busy.value,
                ) {
                    CloseGlyph(color = secondaryInk)
                }
            }
            if (!compact) {
                Text(
                    text = String.format(tr("Use your phone to connect to %s.", "使用手机连接 %s。"), room),
                    modifier = Modifier.fillMaxWidth(),
                    color = secondaryInk,
                    textAlign = TextAlign.Center,
                )
            }
            if (stacked) {
                // The outer weight gives this column all the height left over after the header,
                // subtitle and footer. Inside it, equal weights split that height evenly between
                // the two cards.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    showDownloadCard(Modifier.weight(1f).fillMaxWidth())
                    showPairingCard(Modifier.weight(1f).fillMaxWidth())
                }
            } else {
                // In the side-by-side layout, equal weights split the width evenly and each card
                // fills the row's height.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    showDownloadCard(Modifier.weight(1f).fillMaxHeight())
                    showPairingCard(Modifier.weight(1f).fillMaxHeight())
                }
            }
            // Reading the states into locals lets the null checks below smart-cast, and fixes the
            // challenge that the confirm lambda will capture in this composition.
            val claim = claimant.value
            val activeChallenge = challenge.value
            // All four conditions must hold to offer confirmation. If any fails, for example
            // because the owner is null or the challenge has expired, the waiting hint is shown
            // instead.
            if (online && claim?.owner != null && activeChallenge != null && !expired.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = claim.phone?.label ?: tr("Phone ready to connect", "手机已准备好连接"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // activeChallenge is one of the keys, so a new challenge rebuilds the lambda
                    // instead of sending a stale one.
                    val confirmPairing = remember(
                        scope,
                        client,
                        activeChallenge,
                        token,
                        connection,
                        challenge,
                        claimant,
                        open,
                        refreshPhones,
                        error,
                        busy,
                    ) {
                        {
                            // Busy is set synchronously before the coroutine starts, so the next
                            // recomposition disables both buttons and a second tap cannot launch a
                            // duplicate connect.
                            busy.value = true
                            scope.launch {
                                // The state holders are passed in so the launched work can update
                                // the challenge, claimant, open, phone-refresh, error and busy
                                // values that this screen reads.
                                connectAdditionalMemoPhone(
                                    client = client,
                                    challenge = activeChallenge,
                                    token = token,
                                    connection = connection,
                                    challengeState = challenge,
                                    claimantState = claimant,
                                    openState = open,
                                    refreshPhonesState = refreshPhones,
                                    errorState = error,
                                    busyState = busy,
                                )
                            }
                        }
                    }
                    Button(
                        onClick = confirmPairing,
                        enabled = !busy.value,
                    ) {
                        Text(
                            text = tr("Connect phone", "连接手机"),
                            color = white,
                        )
                    }
                }
            } else {
                Text(
                    text = tr(
                        "Waiting for your phone. Then confirm here.",
                        "正在等待手机连接，然后请在此处确认。",
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    color = secondaryInk,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
