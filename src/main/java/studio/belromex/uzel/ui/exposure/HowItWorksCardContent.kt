package studio.belromex.uzel.ui.exposure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import studio.belromex.uzel.ui.theme.uzel

/** Содержимое карточки «Как это работает»: заголовок и пояснение. */
internal val HowItWorksCardContent: @Composable (ColumnScope.() -> Unit) = {
        Text("Как это работает", style = MaterialTheme.typography.titleMedium, color = uzel.text)
        Spacer(Modifier.height(8.dp))
        Text(
            "Когда узел завязан, сайт видит только правую колонку: адрес узла, его страну и провайдера. Ваш домашний адрес и провайдер остаются между вами и узлом.",
            style = MaterialTheme.typography.bodyMedium, color = uzel.textSoft)
    }
