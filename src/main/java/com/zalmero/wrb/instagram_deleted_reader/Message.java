package com.zalmero.wrb.instagram_deleted_reader;

/**
 * One stored chat message: the chat title, the post time, the text and the sender's picture as JPEG bytes.
 */
public class Message {

    private final int id;
    private final String title;
    private final String time;
    private final String text;
    private final byte[] image;

    public Message(int id, String title, String time, String text, byte[] image) {
        this.id = id;
        this.title = title;
        this.time = time;
        this.text = text;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public byte[] getImage() {
        return image;
    }
}
