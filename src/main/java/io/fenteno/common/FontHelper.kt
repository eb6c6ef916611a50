package io.fenteno.common

import android.content.Context

/**
 * Looks for the fonts a configuration names in the app's assets and resources.
 */
internal object FontHelper {

    private val fontExtensions = listOf(".ttf", ".otf")

    /**
     * Names, without extension, of every font file under the assets folder [path] and its
     * subfolders.
     */
    fun allFontsInAssets(path: String, context: Context): List<String> {
        val fonts = mutableListOf<String>()
        fun walk(folder: String) {
            context.assets.list(folder)?.forEach { name ->
                val child = if (folder.isEmpty()) name else "$folder/$name"
                val extension = fontExtensions.firstOrNull { name.endsWith(it, ignoreCase = true) }
                when {
                    extension != null -> fonts.add(name.dropLast(extension.length))
                    // A name without a dot is taken for a folder.
                    !name.contains('.') -> walk(child)
                }
            }
        }
        walk(path.trimEnd('/'))
        return fonts
    }

    /**
     * The asset path of the file [fontName], as is or with a font extension, directly in the
     * assets folder [path]; null when there is none.
     */
    fun findFontInAssets(path: String, fontName: String, context: Context): String? {
        val folder = path.trimEnd('/')
        val files = context.assets.list(folder)?.toSet() ?: return null
        val file = (listOf(fontName) + fontExtensions.map { fontName + it }).firstOrNull { it in files }
            ?: return null
        return if (folder.isEmpty()) file else "$folder/$file"
    }

    /**
     * The id of the font resource named after [fontName] (lower case, other characters than
     * letters, digits and underscores replaced by underscores); null when there is none.
     */
    fun findFontInResources(fontName: String, context: Context): Int? {
        val resourceName = fontName.substringBeforeLast('.').lowercase().replace(Regex("[^a-z0-9_]"), "_")
        return context.resources.getIdentifier(resourceName, "font", context.packageName).takeIf { it != 0 }
    }
}
