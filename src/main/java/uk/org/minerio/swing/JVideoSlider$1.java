/*
 * Declares an empty package-private class with no members.
 */
package uk.org.minerio.swing;

class JVideoSlider$1 {}
