/*
 * Declares an empty class with no members or behavior.
 */
package fr.zaldevex.service;

public class PushInstanceIDService
{
}
