/*
 * Declares an empty player interface that has no methods or constants.
 */
package fr.zaldevex.player;

public interface Player {

}
