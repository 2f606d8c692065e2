/*
 * Maps a playlist index onto one of three themes, each a background drawable and a start and end
 * colour. init must run before getRingColor, since it resolves colour ids through the Context into
 * the colors table, which is null until then.
 */
package fr.zaldevex.graphics;

import android.content.Context;

import fr.zaldevex.R;

public class PlaylistColors {
	
	private static final int[][] colorIds = {	new int[] {	R.color.pl_grad_blue_start,
															R.color.pl_grad_blue_end},
												new int[] {	R.color.pl_grad_pink_start,
															R.color.pl_grad_pink_end},
												new int[] {	R.color.pl_grad_orange_start,
															R.color.pl_grad_orange_end}
										};
	
	private static final int[] bkIds = {R.drawable.playlist_blue_background,
										R.drawable.playlist_pink_background,
										R.drawable.playlist_orange_background
										};
	private static int[][] colors;
	
	public static void init(Context context) {
		// Inner arrays take the first row's length, so every row of colorIds must have that same
		// length.
		colors = new int[colorIds.length][colorIds[0].length];
		
        for(int i = 0; i < colorIds.length; i ++) {
        	for(int j = 0; j < colorIds[0].length; j ++) {
        		colors[i][j] = context.getResources().getColor(colorIds[i][j]);
        	}
        }
	}
	
	public static int getBackgroundResourceId(int index) {
		// Wraps the index modulo three; index 4 gives 1, the pink background, while a negative
		// index gives a negative remainder and throws.
		return bkIds[index % bkIds.length];
	}
	
	public static int getRingColor(int index) {
		// Column 1 is the end colour of the pair; index 5 gives row 2, the orange end colour.
		return colors[index % colors.length][1];
	}
}
