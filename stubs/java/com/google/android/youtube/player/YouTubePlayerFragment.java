/*
 * Stand-in for the YouTube Android Player API (not served by any registry): the fragment type the
 * app declares a field of.
 */
package com.google.android.youtube.player;

import android.app.Fragment;

public class YouTubePlayerFragment extends Fragment {
}
