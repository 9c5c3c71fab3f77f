/*
 * Package-private transport actions that VideoControlSupport maps one-to-one onto JViewer calls.
 */
package uk.org.minerio.control;

enum VideoRequest
{
    FRAME_ADVANCE,
    FRAME_REWIND,
    DISCONNECT,
    FAST_FORWARD,
    LIVE,
    PAUSE,
    PLAY,
    REWIND
}
