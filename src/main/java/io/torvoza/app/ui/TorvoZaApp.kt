package io.torvoza.app.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import io.torvoza.app.StudySource
import io.torvoza.app.TorvoZaViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LightVisual = TorvoZaColors(
    background = Color(0xFFF6F4EF),
    surface = Color(0xFFFFFFFF),
    text = Color(0xFF1F2328),
    secondary = Color(0xFF6B7280),
    accent = Color(0xFF2F6FEB),
    success = Color(0xFF1A7F37),
    error = Color(0xFFCF222E),
    divider = Color(0xFFE5E7EB),
)

private val DarkVisual = TorvoZaColors(
    background = Color(0xFF121417),
    surface = Color(0xFF1C1F24),
    text = Color(0xFFE6E8EB),
    secondary = Color(0xFF9AA1AB),
    accent = Color(0xFF6EA8FE),
    success = Color(0xFF56D364),
    error = Color(0xFFFF7B72),
    divider = Color(0xFF30363D),
)

/** 当前主题的语义色，由 TorvoZaApp 按 themeMode 提供。 */
internal val LocalTorvoZaColors = staticCompositionLocalOf { LightVisual }

/** 一级屏：路由与底栏文字。 */
private val rootTabs = listOf(
    Triple(Routes.HOME, "首页", Icons.Filled.Home),
    Triple(Routes.WRONG, "错题本", Icons.AutoMirrored.Filled.List),
    Triple(Routes.AI_TUTOR, "AI 助教", Icons.Filled.Face),
    Triple(Routes.SETTINGS, "设置", Icons.Filled.Settings),
)

/** App 根：主题、背景图、导航、底栏、提示条与全局对话框。 */
@Composable
fun TorvoZaApp() {
    val vm: TorvoZaViewModel = viewModel()
    val settings by vm.settings.collectAsState()
    val notice by vm.notice.collectAsState()
    val previousCrash by vm.previousCrash.collectAsState()
    val importPreview by vm.importPreview.collectAsState()
    val context = LocalContext.current
    val dark = when (settings.themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val visual = if (dark) DarkVisual else LightVisual
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = visual.accent,
        background = visual.background,
        surface = visual.surface,
        onBackground = visual.text,
        onSurface = visual.text,
        onSurfaceVariant = visual.secondary,
        outlineVariant = visual.divider,
        error = visual.error,
    )
    val backgroundUri = settings.customBackgroundUri
    val backgroundImage by produceState<ImageBitmap?>(null, backgroundUri) {
        value = backgroundUri?.let { uri ->
            withContext(Dispatchers.IO) {
                runCatching {
                    context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
                }.getOrNull()
            }
        }
    }
    val navController = rememberNavController()
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    CompositionLocalProvider(LocalTorvoZaColors provides visual) {
        MaterialTheme(colorScheme = scheme) {
            Box(Modifier.fillMaxSize().background(visual.background)) {
                backgroundImage?.let {
                    Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = settings.customBackgroundOpacity)
                }
                Scaffold(
                    containerColor = Color.Transparent,
                    bottomBar = {
                        if (currentRoute in Routes.roots) {
                            NavigationBar {
                                rootTabs.forEach { (route, label, icon) ->
                                    NavigationBarItem(
                                        selected = currentRoute == route,
                                        onClick = {
                                            navController.navigate(route) {
                                                popUpTo(Routes.HOME)
                                                launchSingleTop = true
                                            }
                                        },
                                        icon = { Icon(icon, null) },
                                        label = { Text(label) },
                                    )
                                }
                            }
                        }
                    },
                    snackbarHost = {
                        notice?.let {
                            Snackbar(
                                modifier = Modifier.padding(12.dp),
                                action = { TextButton(onClick = vm::clearNotice) { Text("关闭") } },
                            ) { Text(it) }
                        }
                    },
                ) { padding ->
                    NavHost(navController, startDestination = Routes.HOME, modifier = Modifier.padding(padding)) {
                        composable(Routes.HOME) { HomeScreen(vm, navController) }
                        composable(Routes.WORDBOOKS) { WordbooksScreen(vm, navController) }
                        composable(Routes.WRONG) { WrongScreen(vm, navController) }
                        composable(Routes.WRONG_ARCHIVE) { WrongArchiveScreen(vm, navController) }
                        composable(Routes.STATISTICS) { StatisticsScreen(vm, navController) }
                        composable(Routes.AI_TUTOR) { AiTutorScreen(vm, navController) }
                        composable(Routes.SETTINGS) { SettingsScreen(vm, navController) }
                        composable(Routes.SETTINGS_REMINDER) { ReminderSettingsScreen(vm, navController) }
                        composable(Routes.SETTINGS_APPEARANCE) { AppearanceSettingsScreen(vm, navController) }
                        composable(Routes.SETTINGS_AI) { AiSettingsScreen(vm, navController) }
                        composable(Routes.SETTINGS_LEARNING) { LearningSettingsScreen(vm, navController) }
                        composable(Routes.SETTINGS_DATA) { DataSettingsScreen(vm, navController) }
                        composable(Routes.SETTINGS_ABOUT) { AboutScreen(vm, navController) }
                        composable(Routes.LOW_ENERGY) { LowEnergyScreen(vm, navController) }
                        composable(
                            Routes.STUDY,
                            arguments = listOf(
                                navArgument("source") { defaultValue = StudySource.HOME },
                                navArgument("date") { nullable = true },
                                navArgument("wordbookId") { nullable = true },
                            ),
                        ) { entry ->
                            val args = entry.arguments
                            StudyScreen(
                                vm,
                                navController,
                                source = args?.getString("source") ?: StudySource.HOME,
                                date = args?.getString("date")?.ifBlank { null },
                                wordbookId = args?.getString("wordbookId")?.ifBlank { null },
                            )
                        }
                    }
                }
            }
            previousCrash?.let { crash ->
                AlertDialog(
                    onDismissRequest = remember(vm) { DismissPreviousCrashAlternateAction(vm) },
                    title = { Text("上次运行异常退出") },
                    text = { Text(crash, Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) },
                    confirmButton = { TextButton(onClick = remember(vm) { DismissPreviousCrashAction(vm) }) { Text("知道了") } },
                )
            }
            importPreview?.let { preview ->
                AlertDialog(
                    onDismissRequest = remember(vm) { CancelImportAction(vm) },
                    title = { Text("导入词书") },
                    text = { Text("《${preview.name}》共 ${preview.entries.size} 个词，导入后切换为当前词书。") },
                    confirmButton = { TextButton(onClick = remember(vm) { ConfirmImportAction(vm) }) { Text("导入并使用") } },
                    dismissButton = { TextButton(onClick = remember(vm) { CancelImportAction(vm) }) { Text("取消") } },
                )
            }
        }
    }
}
