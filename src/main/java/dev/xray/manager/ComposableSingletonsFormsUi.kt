package dev.xray.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.RssFeed
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Fixed pieces of the client row (ClientRowContent), kept here so every row shares one instance.
internal object ComposableSingletonsFormsUi {
    // Avatar inside the purple 39 dp box.
    val clientAvatar: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Person, contentDescription = null, tint = uiPurple, modifier = Modifier.size(21.dp))
        }
    }

    // The links button; the text beside the icon labels it.
    val linksButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.QrCode, contentDescription = null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(5.dp))
        Text("Ссылки и QR", fontSize = 11.sp)
    }

    val subscriptionIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.RssFeed, contentDescription = "Ссылка подписки", modifier = Modifier.size(19.dp))
    }

    val editClientIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Edit, contentDescription = "Изменить клиента", modifier = Modifier.size(19.dp))
    }

    val clientActionsIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.MoreVert, contentDescription = "Действия с клиентом", modifier = Modifier.size(19.dp))
    }

    // Both items only close the menu and mark the client; the confirmation dialogs act on it.
    @Composable
    fun menuContent(
        client: JSONObject,
        menu: MutableState<Boolean>,
        individualReset: MutableState<JSONObject?>,
        deleting: MutableState<JSONObject?>
    ) {
        DropdownMenuItem(
            text = { Text("Сбросить трафик") },
            onClick = ResetIndividualAction(client, menu, individualReset),
            leadingIcon = { Icon(Icons.Rounded.RestartAlt, contentDescription = null) }
        )
        DropdownMenuItem(
            text = { Text("Удалить", color = uiRed) },
            onClick = DeleteClientAction(client, menu, deleting),
            leadingIcon = { Icon(Icons.Rounded.Delete, contentDescription = null, tint = uiRed) }
        )
    }

    @JvmField
    internal val copyButtonContent: (@Composable() (RowScope.() -> Unit)) =
        @Composable @UiComposable {
            // No content description, since the text beside it labels the control.
            Icon(imageVector = Icons.Rounded.ContentCopy, contentDescription = null, modifier = Modifier.size(15.dp))
            Spacer(modifier = Modifier.width(5.dp))
            Text(text = "Копировать", fontSize = 11.sp)
        }
}
