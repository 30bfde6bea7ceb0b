package com.telverel.sms;

/**
 * One chatbot rule: a comma-separated list of keywords and the reply sent when an incoming
 * message equals one of them. Gson stores the list of rules field by field.
 */
public class ChatBotRule {
    private String keywords;
    private String reply;
    private boolean active;

    public ChatBotRule(String keywords, String reply, boolean active) {
        this.keywords = keywords;
        this.reply = reply;
        this.active = active;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getReply() {
        return reply;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
