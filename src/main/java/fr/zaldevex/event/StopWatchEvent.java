/*
 * Has no members, so only the class itself carries meaning.
 */
package fr.zaldevex.event;

public class StopWatchEvent {
}
