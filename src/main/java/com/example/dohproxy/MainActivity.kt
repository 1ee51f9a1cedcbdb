/*
 * Builds the one-screen interface of a DNS-over-HTTPS VPN proxy and connects its buttons to the
 * VPN service. MainActivity shows HomeScreen inside DohProxyTheme and passes in three callbacks.
 * Start goes through the system VPN consent before it sends a start intent to DohVpnService, stop
 * sends an ACTION_STOP intent, and reset asks DohStats to clear its count. HomeScreen copies
 * AppSettings into local Compose state, writes each edit straight back, and watches DohStats'
 * request count and running flag. Those two values drive the header pill, the stats card and the
 * main button. The other composables are stateless pieces that take values and callbacks.
 */
package com.example.dohproxy

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dohproxy.settings.AppSettings
import com.example.dohproxy.vpn.DohStats
import com.example.dohproxy.vpn.DohVpnService

/**
 * Holds no state of its own apart from the consent launcher, so every VPN action leaves through
 * the startService intents below. The launcher is set up in a property initializer, so it exists
 * before the activity is started, as registerForActivityResult requires.
 */
class MainActivity : ComponentActivity() {
    // The system's VPN consent screen answers here; only a granted consent starts the service.
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result, such as the user dismissing the dialog, is dropped without a message.
        // The service is not started, and a later tap on start calls prepare again.
        if (it.resultCode == RESULT_OK) startVpn()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The three lambdas capture this activity. HomeScreen only hands them down to ActionPanel,
        // and the choice between onStart and onStop is made there from the running flag.
        setContent {
            DohProxyTheme {
                HomeScreen(
                    onStart = {
                        // prepare returns null once the user has already allowed this app's VPN.
                        val consent = VpnService.prepare(this)
                        if (consent != null) vpnConsent.launch(consent) else startVpn()
                    },
                    onStop = {
                        startService(Intent(this, DohVpnService::class.java).setAction(DohVpnService.ACTION_STOP))
                    },
                    onReset = { DohStats.resetCount() }
                )
            }
        }
    }

    /**
     * Reached by two paths: directly when prepare says consent was already given, and from the
     * consent callback. It sends a plain intent with no action, unlike onStop's intent that
     * carries ACTION_STOP; both go to the same service class.
     */
    private fun startVpn() {
        startService(Intent(this, DohVpnService::class.java))
    }
}

// ======= UI =======

@Composable
private fun SettingsPanel(
    mode: AppSettings.DohMode,
    foreignDoh: String,
    chinaDoh: String,
    onModeChange: (AppSettings.DohMode) -> Unit,
    onForeignChange: (String) -> Unit,
    onChinaChange: (String) -> Unit,
    onResetDefaults: () -> Unit
) {
    // The panel is stateless. It shows the mode and both URL strings it is given, and reports
    // every chip tap, keystroke and reset tap through the callbacks, so the caller must store the
    // new values or the fields will not change.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp)
    ) {
        Column(
            modifier = Modifier
                .background(BrandPalette.card)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "解析模式",
                    color = BrandPalette.deepText,
                    fontFamily = BrandFont.body,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "全局模式默认使用国外 DoH；自动模式将国内域名分流到国内 DoH。",
                    color = BrandPalette.mutedText,
                    fontSize = 12.sp,
                    fontFamily = BrandFont.body
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is selected when it equals the passed mode, so only the chip for the
                // current mode is highlighted. Tapping the chip that is already selected still
                // calls onModeChange with the same value.
                ModeChip(
                    text = "全局",
                    selected = mode == AppSettings.DohMode.GLOBAL,
                    onClick = { onModeChange(AppSettings.DohMode.GLOBAL) }
                )
                ModeChip(
                    text = "自动分流",
                    selected = mode == AppSettings.DohMode.AUTO,
                    onClick = { onModeChange(AppSettings.DohMode.AUTO) }
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "国外 DoH (支持多个, 逗号/换行分隔)",
                    color = BrandPalette.mutedText,
                    fontSize = 12.sp,
                    fontFamily = BrandFont.body
                )
                // The raw text goes out unchanged on every keystroke; the comma or newline
                // splitting the label describes is not done in this panel.
                StyledTextField(
                    value = foreignDoh,
                    onValueChange = onForeignChange
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "国内 DoH (支持多个, 逗号/换行分隔)",
                    color = BrandPalette.mutedText,
                    fontSize = 12.sp,
                    fontFamily = BrandFont.body
                )
                StyledTextField(
                    value = chinaDoh,
                    onValueChange = onChinaChange
                )
            }
            // A plain clickable Box stands in for a Button here. Because clip comes before
            // background and clickable, both the fill and the ripple follow the rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(BrandPalette.paperTint)
                    .clickable { onResetDefaults() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "恢复默认 DoH",
                    color = BrandPalette.deepText,
                    fontSize = 14.sp,
                    fontFamily = BrandFont.body
                )
            }
        }
    }
}

/**
 * A corner radius of 999.dp is larger than any chip height, and rounded corners are clamped to
 * half the shorter side, so the chip always draws as a full pill. Because clickable comes before
 * padding, the padded area is part of the touch target.
 */
@Composable
private fun ModeChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) BrandPalette.sageTint else BrandPalette.paperTint)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text = text,
            color = if (selected) BrandPalette.deepText else BrandPalette.mutedText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = BrandFont.body
        )
    }
}

/**
 * Both indicator colors are transparent, so the field has no underline. Focus shows only as the
 * container switching from paperTint to paper.
 */
@Composable
private fun StyledTextField(
    value: String,
    onValueChange: (String) -> Unit
) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = BrandFont.body),
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = BrandPalette.paper,
            unfocusedContainerColor = BrandPalette.paperTint,
            disabledContainerColor = BrandPalette.paperTint,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            cursorColor = BrandPalette.terracotta
        )
    )
}

/**
 * Static card holding three fixed tip lines and a badge; it takes no parameters and reads no
 * state.
 */
@Composable
private fun ProtectionCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp)
    ) {
        Column(
            modifier = Modifier
                .background(BrandPalette.sageTint)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "保护建议",
                    color = BrandPalette.deepText,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = BrandFont.body
                )
                StatusBadge("推荐")
            }
            Text(text = "为系统/App 设置明确的 DoH 主机名以防绕过。", color = BrandPalette.mutedText, fontFamily = BrandFont.body)
            Text(text = "检查是否有应用或后台服务尝试绕过 DNS。", color = BrandPalette.mutedText, fontFamily = BrandFont.body)
            Text(text = "定期清长计数，便于监控长期过滤效果。", color = BrandPalette.mutedText, fontFamily = BrandFont.body)
        }
    }
}

/**
 * ensureInitialized is called in the composable body, so it runs on every recomposition, before
 * the AppSettings getters below are read. Each remember takes its first value from AppSettings
 * only on the first composition. After that, the screen's values change only through the callbacks
 * below, not through later writes to AppSettings made elsewhere.
 */
@Composable
fun HomeScreen(
    onStart: () -> Unit,
    onStop: () -> Unit,
    onReset: () -> Unit
) {
    val context = LocalContext.current
    AppSettings.ensureInitialized(context)
    var dohMode by remember { mutableStateOf(AppSettings.dohMode) }
    var foreignDohState by remember { mutableStateOf(AppSettings.foreignDohUrl) }
    var chinaDohState by remember { mutableStateOf(AppSettings.chinaDohUrl) }
    // collectAsState without an initial value is defined only for StateFlow, so both values come
    // from DohStats flows. Each emission recomposes this screen and updates the header pill, the
    // stats card and the action button together.
    val requestCount by DohStats.requestCount.collectAsState()
    val running by DohStats.isRunning.collectAsState()

    // BackgroundGlow comes before the Column inside this Box, so it draws behind the scrolling
    // content and stays in place while the content scrolls.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        BrandPalette.paper,
                        BrandPalette.paperTint,
                        BrandPalette.card
                    )
                )
            )
    ) {
        BackgroundGlow()
        // verticalScroll comes before padding, so the 24.dp padding scrolls with the content
        // rather than forming a fixed frame.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            HeaderBlock(running)
            StatsCard(requestCount, running)
            // Added to the Column's 20.dp spacing on both sides, this leaves 20 + 20 + 20 = 60.dp
            // between the stats card and the action panel.
            Spacer(Modifier.height(20.dp))
            ActionPanel(
                running = running,
                onStart = onStart,
                onStop = onStop,
                onReset = onReset
            )
            // Each change goes both to local state, for the UI, and to AppSettings at once, so
            // every keystroke in a URL field updates the stored setting with no separate save
            // step. On reset, the two URL states are read again from AppSettings after
            // resetDohDefaults, so the fields show whatever values that call leaves behind.
            SettingsPanel(
                mode = dohMode,
                foreignDoh = foreignDohState,
                chinaDoh = chinaDohState,
                onModeChange = {
                    dohMode = it
                    AppSettings.dohMode = it
                },
                onForeignChange = {
                    foreignDohState = it
                    AppSettings.foreignDohUrl = it
                },
                onChinaChange = {
                    chinaDohState = it
                    AppSettings.chinaDohUrl = it
                },
                onResetDefaults = {
                    AppSettings.resetDohDefaults()
                    foreignDohState = AppSettings.foreignDohUrl
                    chinaDohState = AppSettings.chinaDohUrl
                }
            )
            // With the 20.dp spacing before it and the 24.dp padding after it, the page ends 20 +
            // 24 + 24 = 68.dp below the settings card.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Arrangement.SpaceBetween keeps the title block at the start of the row and pushes the StatusPill
 * to the end edge.
 */
@Composable
private fun HeaderBlock(running: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                Text(
                    text = "DoH Proxy",
                    color = BrandPalette.deepText,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = BrandFont.headline
                )
                Text(
                    text = "默认开启 DoH 广告 & 隐私拦截",
                    color = BrandPalette.mutedText,
                    fontSize = 14.sp,
                    fontFamily = BrandFont.body
                )
            }
            StatusPill(running)
        }
        Text(
            text = "质朴、轻量的 DNS 代理，连接后应用自动切换到 DoH。",
            color = BrandPalette.mutedText,
            fontSize = 15.sp,
            fontFamily = BrandFont.body
        )
    }
}

// ======= Supporting Composables =======

@Composable
private fun StatusPill(running: Boolean) {
    // Both the dot color and the label depend only on running: true gives the sage dot, false
    // gives the terracottaDeep dot.
    val dot = if (running) BrandPalette.sage else BrandPalette.terracottaDeep
    val label = if (running) "已连接" else "未连接"
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(BrandPalette.pill)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(dot)
        )
        Spacer(Modifier.width(8.dp))
        Text(text = label, color = BrandPalette.deepText, fontSize = 12.sp, fontFamily = BrandFont.body)
    }
}

/**
 * count is the collected request count. AnimatedContent keys on its value, so each change animates
 * the old number out and the new one in over 600 ms.
 */
@Composable
private fun StatsCard(count: Long, running: Boolean) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp)
    ) {
        Column(
            modifier = Modifier
                .background(BrandPalette.card)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "今日请求",
                color = BrandPalette.deepText,
                fontWeight = FontWeight.SemiBold,
                fontFamily = BrandFont.body
            )
            Spacer(Modifier.height(8.dp))
            // The offset lambdas receive the full height of the text. For a number 60 px tall, an
            // increase brings the new value in from 20 px below while the old value leaves 20 px
            // upward. A drop, such as a reset from 1234 to 0, reverses both directions.
            AnimatedContent(
                targetState = count,
                transitionSpec = {
                    // 依据增减选择方向（数值上涨向上滚，下降向下滚）
                    val forward = targetState >= initialState
                    val durationMs = 600
                    if (forward) {
                        (slideInVertically(animationSpec = tween(durationMs)) { it / 3 } +
                            fadeIn(animationSpec = tween(durationMs))) togetherWith
                            (slideOutVertically(animationSpec = tween(durationMs)) { -it / 3 } +
                                fadeOut(animationSpec = tween(durationMs)))
                    } else {
                        (slideInVertically(animationSpec = tween(durationMs)) { -it / 3 } +
                            fadeIn(animationSpec = tween(durationMs))) togetherWith
                            (slideOutVertically(animationSpec = tween(durationMs)) { it / 3 } +
                                fadeOut(animationSpec = tween(durationMs)))
                    }
                }
            ) { target ->
                Text(
                    text = target.toString(),
                    color = BrandPalette.deepText,
                    fontSize = 44.sp,
                    fontFamily = BrandFont.headline,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(14.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Uses the same dot colors as StatusPill, so the two indicators always agree for a
                // given running value.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (running) BrandPalette.sage else BrandPalette.terracottaDeep)
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = if (running) "DoH 代理运行中" else "等待连接",
                    color = BrandPalette.mutedText,
                    fontFamily = BrandFont.body
                )
            }
        }
    }
}

/**
 * A fixed sage-tinted pill around a short label, used by the protection card's title row.
 */
@Composable
private fun StatusBadge(text: String) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(BrandPalette.sageTint)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = BrandPalette.deepText,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = BrandFont.body
        )
    }
}

/**
 * The main button's label and action both read running from the current composition. When it is
 * true the tap calls onStop, otherwise onStart, so a single button toggles the service.
 */
@Composable
private fun ActionPanel(
    running: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onReset: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PrimaryActionButton(
            text = if (running) "停止服务" else "启动服务",
            onClick = {
                if (running) onStop() else onStart()
            }
        )
        // Calls onReset only; it does not stop or restart the service, and its label stays the
        // same whether or not the service is running.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(BrandPalette.paperTint)
                .clickable { onReset() },
            contentAlignment = Alignment.Center
        ) {
            Text("清零计数", color = BrandPalette.deepText, fontSize = 14.sp, fontFamily = BrandFont.body)
        }
    }
}

/**
 * clip comes before the gradient background and clickable, so the fill and the touch ripple share
 * the 18.dp rounded shape. The label is drawn in the paper color over the three-color gradient.
 */
@Composable
private fun PrimaryActionButton(
    text: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(
                        BrandPalette.terracotta,
                        BrandPalette.terracottaDeep,
                        BrandPalette.honey
                    )
                )
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = BrandPalette.paper,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = BrandFont.body
        )
    }
}

/**
 * Three fixed circles are pinned to the top-end, center-start and bottom-end of the screen. blur
 * comes before background, so each circle's fill sits inside the blurred layer and spreads into a
 * soft glow. Modifier.blur works only on Android 12 and later; older versions draw sharp circles.
 */
@Composable
private fun BackgroundGlow() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .size(200.dp)
                .blur(20.dp)
                .background(BrandPalette.glowTerracotta, CircleShape)
                .align(Alignment.TopEnd)
        )
        Box(
            modifier = Modifier
                .size(260.dp)
                .blur(24.dp)
                .background(BrandPalette.glowSage, CircleShape)
                .align(Alignment.CenterStart)
        )
        Box(
            modifier = Modifier
                .size(160.dp)
                .blur(18.dp)
                .background(BrandPalette.glowIvory, CircleShape)
                .align(Alignment.BottomEnd)
        )
    }
}

// ======= Theme =======

@Composable
fun DohProxyTheme(content: @Composable () -> Unit) {
    // Copies only seven Material text styles from a default Typography and switches them to the
    // brand fonts; every other style keeps the default font. Only a light color scheme is built,
    // so the colors stay the same whatever the system theme. Shapes maps small, medium and large
    // to 12, 14 and 16 dp, and the other sizes keep their defaults.
    val headlineFamily: FontFamily = BrandFont.headline
    val bodyFamily: FontFamily = BrandFont.body
    val typo = Typography(
        displayMedium = Typography().displayMedium.copy(fontFamily = headlineFamily, fontWeight = FontWeight.SemiBold),
        headlineLarge = Typography().headlineLarge.copy(fontFamily = headlineFamily, fontWeight = FontWeight.SemiBold),
        titleLarge = Typography().titleLarge.copy(fontFamily = headlineFamily, fontWeight = FontWeight.SemiBold),
        titleMedium = Typography().titleMedium.copy(fontFamily = bodyFamily, fontWeight = FontWeight.SemiBold),
        bodyLarge = Typography().bodyLarge.copy(fontFamily = bodyFamily),
        bodyMedium = Typography().bodyMedium.copy(fontFamily = bodyFamily),
        labelLarge = Typography().labelLarge.copy(fontFamily = bodyFamily, fontWeight = FontWeight.SemiBold)
    )
    val shapes = Shapes(
        small = RoundedCornerShape(12.dp),
        medium = RoundedCornerShape(14.dp),
        large = RoundedCornerShape(16.dp)
    )
    // surface maps to card and surfaceVariant to paperTint, so Material components without
    // explicit colors, such as Card, pick up the brand palette.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = BrandPalette.terracotta,
            onPrimary = BrandPalette.paper,
            secondary = BrandPalette.sage,
            onSecondary = BrandPalette.deepText,
            tertiary = BrandPalette.honey,
            background = BrandPalette.paper,
            onBackground = BrandPalette.deepText,
            surface = BrandPalette.card,
            onSurface = BrandPalette.deepText,
            surfaceVariant = BrandPalette.paperTint,
            onSurfaceVariant = BrandPalette.mutedText,
            error = BrandPalette.brick,
            outline = BrandPalette.divider
        ),
        shapes = shapes,
        typography = typo,
        content = content
    )
}

// ======= Previews =======

@Preview(showBackground = true, backgroundColor = 0xF5F3ECFF, heightDp = 760)
@Composable
private fun PreviewHome() {
    // Calls the sub-composables directly with fixed values and no-op callbacks instead of
    // HomeScreen. The preview therefore needs neither AppSettings initialization nor the DohStats
    // flows, and the URL fields show the default constants.
    DohProxyTheme {
        Column {
            HeaderBlock(running = true)
            StatsCard(count = 1234, running = true)
            SettingsPanel(
                mode = AppSettings.DohMode.AUTO,
                foreignDoh = AppSettings.DEFAULT_FOREIGN_DOH,
                chinaDoh = AppSettings.DEFAULT_CHINA_DOH,
                onModeChange = {},
                onForeignChange = {},
                onChinaChange = {},
                onResetDefaults = {}
            )
            ActionPanel(
                running = true,
                onStart = {},
                onStop = {},
                onReset = {}
            )
        }
    }
}
