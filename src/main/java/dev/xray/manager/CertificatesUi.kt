/*
 * Shows the TLS certificates of the selected server from the `state.certificates` object: a status
 * card on top, then one card per entry in its "certificates" array. The "canRenew" key decides
 * whether renewal can be asked for, and "note" replaces the default status text. Refresh and
 * renewal leave the screen through `actions.dispatch` as "certificates" and "renewCertificates".
 * Renewal goes out only after the user accepts a confirmation dialog, which a local flag controls.
 * While `state.busy` is true, both buttons are disabled.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Https
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CertificatesUi(state: ManagerState, actions: ManagerActions) {
    val certificates = state.certificates.objects("certificates")
    val canRenew = state.certificates.optBoolean("canRenew", false)
    // The dialog flag lives only in this composition, and no dispatch happens until the dialog's
    // confirm handler runs.
    var confirm by remember { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { PageHeading("TLS-сертификаты") }
        item {
            UiCard {
                Icon(Icons.Rounded.VerifiedUser, null, Modifier.size(30.dp), tint = uiCyan)
                Spacer(Modifier.height(10.dp))
                Text("Состояние TLS", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    state.certificates.optString("note").ifBlank {
                        "Показаны сертификаты, указанные в настройках входящих подключений. Файлы находятся на сервере."
                    },
                    Modifier.padding(top = 8.dp),
                    color = uiMuted, fontSize = 12.sp, lineHeight = 20.sp,
                )
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(
                        onClick = { actions.dispatch("certificates") },
                        enabled = !state.busy,
                    ) { Text("Обновить") }
                    // This button only opens the dialog. It needs both an idle state and
                    // `canRenew`, so a missing "canRenew" key keeps it disabled.
                    Button(onClick = { confirm = true }, enabled = !state.busy && canRenew) {
                        Text("Продлить")
                    }
                }
                // This explanation depends only on `canRenew`, so it stays visible while a refresh
                // is running.
                if (!canRenew) {
                    Text(
                        "Автоматическое продление недоступно: требуется совместимый ACME-клиент или управление сертификатами через установленную панель.",
                        Modifier.padding(top = 10.dp), color = uiAmber, fontSize = 11.sp, lineHeight = 18.sp,
                    )
                }
            }
        }
        // The placeholder item is added only for an empty array. In that case `items(0)` below
        // adds nothing, so exactly one of the two shows.
        if (certificates.isEmpty()) item {
            EmptyUi(
                Icons.Rounded.Https,
                "Сертификаты не настроены",
                "На подключениях должен быть задан путь к файлу сертификата; приватный ключ не загружается.",
            )
        }
        items(certificates.size) { index ->
            val certificate = certificates[index]
            // `validTo` is null when no expiry is present. The comparison then gives null, which
            // `== true` turns into false, so such a certificate never counts as expired. For
            // example, 1_700_000_000 is below the threshold and becomes 1_700_000_000_000 ms
            // before it is compared with the clock.
            val validTo = certificate.number("expiresAt")
            // Values below 1e11 are treated as seconds and scaled to milliseconds
            val expired = validTo?.let { (if (it < 100_000_000_000L) it * 1000 else it) < System.currentTimeMillis() } == true
            // A missing "available" key counts as available.
            val available = certificate.optBoolean("available", true)
            UiCard {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text(
                        certificate.optString("subject").ifBlank { "TLS-сертификат" },
                        Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    )
                    // Badge cases are checked in priority order: unavailable, then expired, then
                    // dated, then path only. The color is red for the first two cases, green for a
                    // known future expiry, and muted when there is no date. For example, an
                    // unavailable entry with a future date still gets "Недоступен" in red.
                    StatusBadge(
                        when {
                            !available -> "Недоступен"
                            expired -> "Истёк"
                            validTo != null -> "Действует"
                            else -> "Путь задан"
                        },
                        if (available && !expired) if (validTo != null) uiGreen else uiMuted else uiRed,
                    )
                }
                // This row appears only when an expiry value exists, and it passes the raw
                // `validTo` to `timestamp`.
                if (validTo != null) InfoRow("Действует до", timestamp(validTo))
                Text("Файл сертификата", Modifier.padding(top = 12.dp), color = uiMuted, fontSize = 10.sp)
                // Selection is enabled so the file path can be copied as shown.
                SelectionContainer {
                    Text(
                        certificate.optString("certificateFile").ifBlank { "Не задан" },
                        fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp,
                    )
                }
                Text("Приватный ключ", Modifier.padding(top = 8.dp), color = uiMuted, fontSize = 10.sp)
                SelectionContainer {
                    Text(
                        certificate.optString("keyFile").ifBlank { "Не задан" },
                        fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp,
                    )
                }
                // A non-blank error is shown in amber under the paths, separately from the badge
                // state.
                val error = certificate.optString("error")
                if (error.isNotBlank()) {
                    Text(error, Modifier.padding(top = 10.dp), color = uiAmber, fontSize = 11.sp, lineHeight = 18.sp)
                }
            }
        }
    }
    // The dialog sits outside the list, so scrolling does not affect it. Both handlers clear the
    // flag, and only confirm dispatches "renewCertificates".
    if (confirm) {
        ConfirmUi(
            title = "Продлить сертификаты?",
            body = "Сервер: ${state.selected?.name}\nБудет запущен установленный на сервере инструмент продления. После обновления файлов Xray может быть перезапущен. Результат появится в операциях сервера.",
            onDismiss = { confirm = false },
            onConfirm = { confirm = false; actions.dispatch("renewCertificates") },
            confirmText = "Продлить",
        )
    }
}
