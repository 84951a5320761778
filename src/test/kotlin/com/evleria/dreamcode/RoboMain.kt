/*
 * Builds a Robolectric sandbox by hand from its injector and internal classes, then boots the app
 * inside it. main starts the server and sets the site property first, reads the merged manifest,
 * the resource apk and the package name from test_config.properties, and then builds the
 * instrumentation rules, sandbox, shadow map and class handler, in that order. The app itself is
 * started by Inside, which is loaded through the sandbox class loader and run on the sandbox's
 * main thread, so the Android classes it touches are the instrumented ones. Inside sets up the
 * application, binds the playback service, builds the activity, lets it settle and draws the
 * window to a PNG.
 */
package com.evleria.dreamcode

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.evleria.dreamcode.playback.AudioPlaybackService
import com.evleria.dreamcode.stubs.AudioShopStubServer
import com.google.common.collect.ImmutableList
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.Properties
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.AndroidSdkShadowMatcher
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.annotation.ResourcesMode
import org.robolectric.annotation.SQLiteMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.interceptors.AndroidInterceptors
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.SandboxManager
import org.robolectric.internal.bytecode.ClassHandlerBuilder
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Interceptors
import org.robolectric.internal.bytecode.ShadowProviders
import org.robolectric.manifest.AndroidManifest
import org.robolectric.pluginapi.SdkProvider
import org.robolectric.pluginapi.config.ConfigurationStrategy
import org.robolectric.pluginapi.config.Configurer
import org.robolectric.util.inject.Injector

/**
 * Starts the app from a plain main(), no JUnit: the local server of stubs/ on a free port, the
 * site setting pointed at it, and MainActivity under Robolectric's sandbox (its internal API,
 * pinned to 4.18.1). After the app settles it writes the first screen to target/main-screenshot.png
 * (or the path given as the first argument) and exits.
 */
object RoboMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = AudioShopStubServer().start(0)
        // Set before the sandbox exists, so the app sees the local server's URL whenever it reads
        // the site setting.
        System.setProperty("audioshop.site", server.baseUrl)
        println("RoboMain: local server at ${server.baseUrl}")
        val cfg = Properties().apply {
            // The classpath resource supplies the three keys read below: android_merged_manifest,
            // android_resource_apk and android_custom_package. If it is absent, load fails before
            // any sandbox is built.
            RoboMain::class.java.getResourceAsStream("/com/android/tools/test_config.properties").use { load(it) }
        }
        // System properties are bound into the injector, so -D options such as
        // robolectric.usePreinstrumentedJars=false from StartCommandTest reach Robolectric's
        // plugins.
        val injector = Injector.Builder(RoboMain::class.java.classLoader).bind(Properties::class.java, System.getProperties()).build()
        // first throws if no SDK with API level 35 is available.
        val sdk = injector.getInstance(SdkProvider::class.java).sdks.first { it.apiLevel == 35 }
        val interceptors = Interceptors(AndroidInterceptors.all())
        val ic = InstrumentationConfiguration.Builder()
        // Each method that AndroidInterceptors handles is registered, so calls to it are rewritten
        // inside the sandbox.
        interceptors.allMethodRefs.forEach { ic.addInterceptedMethod(it) }
        // Packages marked not to be acquired load from the outer class loader and are shared with
        // it. The translations map class names on the left to the named replacements, and the
        // instrumented packages get shadow hooks.
        ic.doNotAcquireClass("org.robolectric.shadow.api.ShadowPicker")
            .doNotAcquirePackage("org.bouncycastle.").doNotAcquirePackage("org.conscrypt.")
            .doNotAcquirePackage("org.objectweb.asm").doNotAcquirePackage("org.robolectric.manifest.")
            .doNotAcquirePackage("org.robolectric.res.").doNotAcquirePackage("org.w3c.").doNotAcquirePackage("org.xml.")
            .addClassNameTranslation("java.net.ExtendedResponseCache", "org.robolectric.fakes.RoboExtendedResponseCache")
            .addClassNameTranslation("java.net.ResponseSource", "org.robolectric.fakes.RoboResponseSource")
            .addClassNameTranslation("java.nio.charset.Charsets", java.nio.charset.StandardCharsets::class.java.name)
            .addClassNameTranslation("java.lang.UnsafeByteSequence", Any::class.java.name)
            .addClassNameTranslation("java.util.jar.StrictJarFile", Any::class.java.name)
            .addClassNameTranslation("sun.misc.Cleaner", "java.lang.ref.Cleaner\$Cleanable")
            .doNotInstrumentPackage("android.arch").doNotInstrumentPackage("android.R")
            .doNotInstrumentClass("android.app.RecoverableSecurityException")
            .addInstrumentedPackage("dalvik.").addInstrumentedPackage("libcore.").addInstrumentedPackage("android.")
            .addInstrumentedPackage("com.android.internal.").addInstrumentedPackage("org.apache.http.")
            .addInstrumentedPackage("org.ccil.cowan.tagsoup.").addInstrumentedPackage("org.kxml2.")
        // The same SDK is passed for both SDK slots, with binary resources and native SQLite.
        val sandbox = injector.getInstance(SandboxManager.SandboxBuilder::class.java)
            .build(ic.build(), sdk, sdk, ResourcesMode.Mode.BINARY, SQLiteMode.Mode.NATIVE)
        // The base shadow map, with nothing added, is installed in the sandbox and also given to
        // the class handler.
        val shadowMap = injector.getInstance(ShadowProviders::class.java).baseShadowMap.newBuilder().build()
        sandbox.replaceShadowMap(shadowMap)
        val classHandler = injector.getInstance(ClassHandlerBuilder::class.java)
            .build(shadowMap, AndroidSdkShadowMatcher(sdk.apiLevel), interceptors, ImmutableList.of())
        sandbox.configure(classHandler, interceptors)
        // The output path is made absolute here, outside the sandbox, against the current working
        // directory.
        val out = File(args.firstOrNull() ?: "target/main-screenshot.png").absolutePath
        // runOnMainThread waits for the block, so the message below is printed only after the PNG
        // is written.
        sandbox.runOnMainThread {
            (sandbox.bootstrappedClass<Any>(Inside::class.java)
                .getConstructor(AndroidSandbox::class.java, Path::class.java, Path::class.java, String::class.java, String::class.java)
                .newInstance(sandbox, Paths.get(cfg.getProperty("android_merged_manifest")),
                    Paths.get(cfg.getProperty("android_resource_apk")), cfg.getProperty("android_custom_package"), out) as Runnable).run()
        }
        println("RoboMain: wrote $out")
        // exec:java would otherwise wait for the sandbox's non-daemon threads
        System.exit(0)
    }

    /** Runs inside the sandbox class loader, on Robolectric's main thread. */
    class Inside(
        private val sandbox: AndroidSandbox,
        private val manifest: Path,
        private val apk: Path,
        private val pkg: String,
        private val out: String,
    ) : Runnable {
        override fun run() {
            // The context class loader is switched so that the Injector's lookups and reflection
            // find the sandbox's classes.
            Thread.currentThread().contextClassLoader = sandbox.robolectricClassLoader
            // No test class carries @Config here, so the Configurer for Config supplies its
            // default config.
            val config = Injector.Builder().bind(Properties::class.java, System.getProperties()).build()
                .getInstance(arrayOfNulls<Configurer<*>>(0).javaClass).first { it!!.configClass == Config::class.java }!!.defaultConfig()
            // LooperMode PAUSED means posted main-thread work runs only when the looper is idled,
            // which is what the loop after the activity does.
            val modes: Map<Class<*>, Any> = mapOf(
                ConscryptMode.Mode::class.java to ConscryptMode.Mode.OFF,
                LooperMode.Mode::class.java to LooperMode.Mode.PAUSED,
                LazyApplication.LazyLoad::class.java to LazyApplication.LazyLoad.OFF,
                GraphicsMode.Mode::class.java to GraphicsMode.Mode.NATIVE,
                SQLiteMode.Mode::class.java to SQLiteMode.Mode.NATIVE,
                Config::class.java to config!!,
            )
            val configuration = object : ConfigurationStrategy.Configuration {
                // A key missing from modes yields null, because Class.cast accepts null.
                override fun <T> get(key: Class<T>): T = key.cast(modes[key])
                override fun keySet(): Set<Class<*>> = modes.keys
                override fun map(): Map<Class<*>, Any> = modes
            }
            // As Android does at process start, the manifest's providers (Firebase's init) are created.
            (sandbox.testEnvironment as AndroidTestEnvironment).setInstallContentProviders(true)
            // RoboMain stands as the test name. The manifest is built from the paths and package
            // name that main read from the config file.
            sandbox.testEnvironment.setUpApplicationState("RoboMain", configuration,
                AndroidManifest(manifest, null, null, ArrayList(), pkg, apk))

            // The host's part: Robolectric binds no app service by itself, so the view model's
            // MediaController is answered with the playback service's own binder.
            val app = RuntimeEnvironment.getApplication()
            val component = ComponentName(app, AudioPlaybackService::class.java)
            val bindIntent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
            // The service is only created, not started. Its onBind binder is then registered as
            // the answer to any bind with this intent.
            val service = Robolectric.buildService(AudioPlaybackService::class.java, bindIntent).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, service.onBind(bindIntent))

            // setup takes the activity through create, start, postCreate, resume and visible.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Lets the app's requests to the local server come back and draw.
            repeat(30) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            val root = activity.window.decorView.rootView
            // The bitmap takes the decor view's laid-out size, and createBitmap throws if that
            // size is zero.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
