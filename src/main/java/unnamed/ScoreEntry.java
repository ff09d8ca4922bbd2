/*
 * One high-score slot: a name and a score, defaulting to empty and zero.
 */
package unnamed;

public final class ScoreEntry
{
	public String name = "";
	public int score = 0;
}
