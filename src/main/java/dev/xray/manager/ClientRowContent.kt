/*
 * Renders the body of one client's card from its JSON object: a header row with a selection
 * checkbox or avatar, the name, tags and a status badge, then a usage-and-expiry line, an optional
 * progress bar and a row of actions. Only selecting and selectedIds are read here to choose and
 * check the checkbox. The sharing, editor, individualReset and deleting holders are only handed to
 * click actions and menu content. The menu's open flag is the one piece of state this class
 * creates itself.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

// Card content for a single client: header, usage line and action row.
internal class ClientRowContent(
    private val client: JSONObject,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val inboundNames: Map<String, String>,
    private val actions: ManagerActions,
    private val state: ManagerState,
    private val sharing: MutableState<JSONObject?>,
    private val editor: MutableState<JSONObject?>,
    private val individualReset: MutableState<JSONObject?>,
    private val deleting: MutableState<JSONObject?>,
) {
    /**
     * Emits its parts one after another, so the caller's column stacks the header, usage text,
     * optional bar and action row in that order.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name block all leftover width, so the status badge stays at the
            // right edge and long names are cut to one line.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In selection mode the checkbox state comes from whether this client's "id"
                // string is in selectedIds; otherwise a fixed avatar tile is shown.
                if (selecting.value) {
                    Checkbox(
                        checked = selectedIds.value.contains(client.optString("id")),
                        onCheckedChange = ClientSelectionChange(client, selectedIds)
                    )
                } else {
                    Surface(
                        modifier = Modifier.size(39.dp),
                        shape = RoundedCornerShape(13.dp),
                        color = uiPurple.copy(alpha = 0.12f),
                        content = ComposableSingletonsFormsUi.clientAvatar
                    )
                }

                Column(
                    modifier = Modifier.padding(start = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank or missing email falls back to a fixed placeholder label, so the
                    // header is never empty.
                    Text(
                        text = client.optString("email")
                            .ifBlank { "Клиент" },
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = clientsUiTags(inboundNames, client).joinToString(" · "),
                        color = uiMuted,
                        fontSize = 11.sp
                    )
                }
            }
            // Only "active" maps to green and "disabled" to muted; any other status string,
            // including an unknown one, gets amber.
            val status = ClientTools.status(client)
            StatusBadge(
                text = ClientTools.label(status),
                color = when (status) {
                    "active" -> uiGreen
                    "disabled" -> uiMuted
                    else -> uiAmber
                }
            )
        }

        val used = number(client, "usedBytes")
        // A missing quota becomes 0.0, and any quota of zero or less is treated as unlimited: it
        // shows "∞" and hides the progress bar.
        val quota = number(client, "quotaBytes") ?: 0.0
        val exp = number(client, "expiresAt")
        // With usedBytes 512 MiB and quotaBytes 1 GiB, both values are formatted with bytes(); an
        // expiresAt that is missing or ≤ 0 prints a fixed no-expiry label instead of a timestamp.
        Text(
            text = bytes(used) + " / " + (if (quota > 0.0) bytes(quota) else "∞") + "   ·   " + (if ((exp ?: 0.0) > 0.0) timestamp(exp, true) else "Бессрочно"),
            modifier = Modifier.padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 0.dp),
            color = uiMuted,
            fontSize = 11.sp
        )
        // The bar needs both a positive quota and a known usage value, so clients with no
        // usedBytes show text only.
        if (quota > 0.0 && used != null) LinearProgressIndicator(
            progress = UsageFraction(used, quota),
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp),
            color = uiCyan,
            trackColor = uiLine
        )
        // remember keeps the menu's open flag across recompositions; OpenMenuAction sets it,
        // CloseMenuAction clears it, and DropdownMenu reads it as expanded.
        val menu = remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only this share button is disabled while state.busy is true; the other buttons in
            // the row pass no enabled flag.
            TextButton(
                onClick = { actions.openShare(client, sharing) },
                enabled = !state.busy,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                content = ComposableSingletonsFormsUi.linksButtonContent
            )
            // The weighted spacer pushes the icon buttons to the far right whatever the share
            // button's width.
            Spacer(modifier = Modifier.weight(1f))
            // The subscription button appears only when subscriptionUrl is non-blank, so clients
            // without one get no dead icon.
            if (client.optString("subscriptionUrl").isNotBlank()) {
                IconButton(
                    onClick = SubscriptionSharingAction(client, sharing),
                    content = ComposableSingletonsFormsUi.subscriptionIcon
                )
            }
            IconButton(
                onClick = OpenEditorAction(client, editor),
                content = ComposableSingletonsFormsUi.editClientIcon
            )
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = OpenMenuAction(menu),
                    content = ComposableSingletonsFormsUi.clientActionsIcon
                )
                // The menu content receives the open-flag state along with the reset and delete
                // holders, so its items can work with all three.
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = CloseMenuAction(menu)
                ) { -> ComposableSingletonsFormsUi.menuContent(client, menu, individualReset, deleting) }
            }
        }
    }
}
