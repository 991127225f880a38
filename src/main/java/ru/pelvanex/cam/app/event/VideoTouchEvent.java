/*
 * Empty marker type; the class itself is the whole message.
 */
package ru.pelvanex.cam.app.event;

public class VideoTouchEvent {
}
