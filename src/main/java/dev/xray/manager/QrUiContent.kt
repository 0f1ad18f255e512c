/*
 * Renders a scrollable connection screen with a QR image and a text link that the user can copy or
 * share. A caller builds a QrUiContent with optional labels, their callbacks, a bitmap, the link,
 * a clipboard and a context, then calls the instance as a composable. Both optional buttons, the
 * image and the link text read the same constructor values, so what appears depends only on which
 * of them are null. Copy and share both act on the full link string.
 */
package dev.xray.manager

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds everything the screen needs as constructor state, so the composable itself takes no
 * parameters.
 */
internal class QrUiContent(
    private val otherLabel: String?,
    private val onOther: () -> Unit,
    private val nextLabel: String?,
    private val onNext: () -> Unit,
    private val bitmap: Bitmap?,
    private val link: String,
    private val clipboard: ClipboardManager,
    private val context: Context
) {
    /**
     * Being an invoke operator, an instance is called like a function, for example content(), from
     * another composable.
     */
    @Composable
    operator fun invoke() {
        // The column scrolls because the full-width square image alone can push the text and
        // buttons below the visible area.
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A null label hides the button entirely; the matching callback is still required but
            // never reached.
            otherLabel?.let {
                OutlinedButton(onOther) {
                    Text(it)
                }
            }
            nextLabel?.let {
                TextButton(onNext) {
                    Text(it)
                }
            }
            // A null bitmap skips only the image, while the link and buttons still show. The white
            // rounded background plus padding puts a light margin around the code.
            bitmap?.let {
                Image(
                    it.asImageBitmap(),
                    "QR-код подключения",
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(8.dp)
                )
            }
            Text(
                "Отсканируйте код в VPN-клиенте или импортируйте ссылку.",
                color = uiMuted,
                fontSize = 12.sp,
                lineHeight = 19.sp
            )
            // Display is cut to six lines with an ellipsis, but selection, copy and share still
            // use the whole link.
            SelectionContainer {
                Text(
                    link,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 6
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton({ clipboard.setText(AnnotatedString(link)) }) {
                    Text("Копировать")
                }
                OutlinedButton(
                    {
                        // Any exception from building or starting the chooser is dropped, so a
                        // failed share does nothing instead of crashing the UI.
                        runCatching {
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, link)
                            }
                            context.startActivity(
                                Intent.createChooser(
                                    intent,
                                    "Поделиться подключением"
                                )
                            )
                        }
                    }
                ) {
                    Text("Поделиться")
                }
            }
        }
    }
}
