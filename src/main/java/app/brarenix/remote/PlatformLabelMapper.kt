/*
 * Maps a platform key to its PLAT label, or to the key itself.
 */
package app.brarenix.remote

internal class PlatformLabelMapper(private val activity: MainActivity) : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return activity.PLAT.get(it) ?: it
    }
}
