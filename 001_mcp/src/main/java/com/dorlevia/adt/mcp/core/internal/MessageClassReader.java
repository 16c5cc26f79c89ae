package com.dorlevia.adt.mcp.core.internal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a message class document ({@code mc:messageClass} with one {@code mc:messages} element
 * per message) and renders it as text.
 */
final class MessageClassReader {

    private MessageClassReader() {
    }

    /** One message of a class. */
    static final class MessageEntry {
        final String number;
        final String text;
        final boolean selfExplanatory;
        final boolean documented;

        MessageEntry(String number, String text, boolean selfExplanatory, boolean documented) {
            this.number = number;
            this.text = text;
            this.selfExplanatory = selfExplanatory;
            this.documented = documented;
        }

        /** The message as one comparable line: text and flags. */
        String display() {
            return text + (selfExplanatory ? " [self-explanatory]" : "") + (documented ? " [documented]" : "");
        }
    }

    /** A message class: name, short text and its messages by number. */
    static final class MessageClassText {
        final String name;
        final String shortText;
        final Map<String, MessageEntry> messages;

        MessageClassText(String name, String shortText, Map<String, MessageEntry> messages) {
            this.name = name;
            this.shortText = shortText;
            this.messages = messages;
        }
    }

    static MessageClassText parseMessageClass(String xml) {
        Element root = XmlParser.parse(xml == null ? "" : xml).getDocumentElement();
        Map<String, MessageEntry> messages = new LinkedHashMap<>();
        NodeList found = root.getElementsByTagNameNS("*", "messages");
        for (int i = 0; i < found.getLength(); i++) {
            Element message = (Element) found.item(i);
            String number = JsonResponses.attribute(message, "msgno");
            messages.put(number, new MessageEntry(number, JsonResponses.attribute(message, "msgtext"),
                    "true".equals(JsonResponses.attribute(message, "selfexplainatory")),
                    "true".equals(JsonResponses.attribute(message, "documented"))));
        }
        return new MessageClassText(JsonResponses.attribute(root, "name"), JsonResponses.attribute(root, "description"),
                messages);
    }

    /** How many messages a read without message numbers shows. */
    static final int DEFAULT_MESSAGES = 50;

    /**
     * The class as text: a header line, then one line per message ({@code 001 text}); only the
     * given numbers when there are some, an unknown number as {@code 002 (not found)}; else the
     * first 50 messages, with the message count in the header.
     */
    static String formatMessages(String name, MessageClassText content, List<String> numbers, boolean lineNumbers) {
        boolean all = numbers == null || numbers.isEmpty();
        int count = content.messages.size();
        StringBuilder text = new StringBuilder("Message class " + (content.name.isEmpty() ? name : content.name)
                + (content.shortText.isEmpty() ? "" : ": " + content.shortText)
                + (all ? " (" + count + (count == 1 ? " message" : " messages") + (count > DEFAULT_MESSAGES ? ", the first " + DEFAULT_MESSAGES
                        + " shown" : "") + ")" : ""));
        int line = 1;
        for (String number : all ? content.messages.keySet().stream().limit(DEFAULT_MESSAGES).toList() : numbers) {
            MessageEntry entry = content.messages.get(number);
            text.append('\n').append(lineNumbers ? line++ + ": " : "").append(number).append(' ')
                    .append(entry == null ? "(not found)" : entry.display());
        }
        return text.toString();
    }
}
