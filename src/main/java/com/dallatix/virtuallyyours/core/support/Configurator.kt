package com.dallatix.virtuallyyours.core.support

import java.io.File

/** Where the content store keeps its files; built with [Builder]. */
class Configurator private constructor(rootDirectory: File?) {

    /** Root of the app's content; VirtuallyYoursConfigurator.init fills a null one with filesDir. */
    var rootDirectory: File? = rootDirectory
        internal set

    /** The "contents" folder under [rootDirectory], created on first use. */
    val appContentsPath: File
        get() = File(checkNotNull(rootDirectory) { "No root directory" }, "contents").apply { mkdirs() }

    class Builder {
        private var root: File? = null

        fun rootDirectory(directory: File?) = apply { root = directory }

        fun create() = Configurator(root)
    }
}
