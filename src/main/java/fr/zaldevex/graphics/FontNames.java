/*
 * Holds the file names of two OpenType fonts as string constants.
 */
package fr.zaldevex.graphics;

public interface FontNames {
	public static final String fontFrancois = "francois_one.otf";
	public static final String opensans_regular = "opensans_regular.otf";
}
