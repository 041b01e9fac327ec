/*
 * Draws a single pager page by using the page number as an index into both art and steps: the
 * picture resource comes from art, and the title and body text from steps. The page value must be
 * a valid index in both.
 */
package studio.belromex.uzel.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import studio.belromex.uzel.ui.theme.uzel

/** One onboarding page: picture on top, title and body below. */
@Composable
internal fun PagerScope.OnboardingPageContent(page: Int) {
    // Content is centred vertically but kept to the start edge, so the narrower picture lines up
    // with the text on the left.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // The picture is decorative, so it gives accessibility services no content description.
        Image(
            painter = painterResource(art[page]),
            contentDescription = null,
            // Fixed ratio and centre-crop keep every page's picture the same size.
            modifier = Modifier
                .fillMaxWidth(0.78f)
                .aspectRatio(0.805f)
                .clip(RoundedCornerShape(28.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(36.dp))
        Text(steps[page].title, style = MaterialTheme.typography.headlineLarge, color = uzel.text)
        Spacer(Modifier.height(14.dp))
        // Body text takes the softer text colour, which sets it below the title in emphasis.
        Text(steps[page].body, style = MaterialTheme.typography.bodyLarge, color = uzel.textSoft)
    }
}
