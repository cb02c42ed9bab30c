package app.fenvarex.tv

import java.net.URL

/** Remplace une URI entre guillemets par son adresse locale, résolue
 * par rapport à l'URL de base.
 */
internal class UriRewriter(
    private val activity: MainActivity,
    private val base: URL,
) : (MatchResult) -> CharSequence {
    /**
     * Group 1 must hold the quoted URI; relative values resolve against base, absolute ones
     * replace it.
     */
    override fun invoke(matchResult: MatchResult): CharSequence {
        val target = URL(base, matchResult.groupValues[1]).toString()
        return "URI=\"${activity.local(target)}\""
    }
}
