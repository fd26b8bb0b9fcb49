/*
 * Prepares chat history for the model and cleans its replies. request builds the message list from
 * the newest stored turns, append keeps the saved history bounded, and reviewedAnswer strips
 * reasoning blocks before clip shortens the answer.
 */
package si.belnedex.aero;

import java.util.ArrayList;
import java.util.List;

final class PhoneThread {
  static final int ACTIVE_PAIRS = 6;
  static final int SAVED_PAIRS = 20;
  static final int PROMPT_LIMIT = 4_000;
  static final int ANSWER_LIMIT = 3_600;

  private PhoneThread() {}

  record Turn(String prompt, String answer, String model, boolean limited) {}
  record Request(List<String> messages, int omittedPairs) {}

  static Request request(List<Turn> turns, String prompt) {
    String value = prompt.trim();
    // indexOf(0) looks for the NUL character; trimming first means the 4000-character limit
    // applies to the trimmed text.
    if (value.isEmpty() || value.length() > PROMPT_LIMIT || value.indexOf(0) >= 0) throw new IllegalArgumentException("prompt");
    // Example: 10 stored turns give first = 4, so turns 4 to 9 send 12 messages plus the prompt,
    // and omittedPairs is 4.
    int first = Math.max(0, turns.size() - ACTIVE_PAIRS);
    ArrayList<String> messages = new ArrayList<>();
    for (int index = first; index < turns.size(); index++) {
      messages.add(turns.get(index).prompt());
      messages.add(turns.get(index).answer());
    }
    messages.add(value);
    return new Request(messages, first);
  }

  static List<Turn> append(List<Turn> turns, Turn next) {
    // Keeps the newest 19 turns and adds one, never more than 20; with 25 turns the copy starts at
    // index 6. The input list is left unchanged.
    List<Turn> copy = new ArrayList<>(turns.subList(Math.max(0, turns.size() - SAVED_PAIRS + 1), turns.size()));
    copy.add(next);
    return copy;
  }

  static String reviewedAnswer(String value) {
    value = value.replace("\0", "").trim();
    final String close = "</think>";
    int finished = value.lastIndexOf(close);
    if (finished >= 0) value = value.substring(finished + close.length()).trim();
    // An empty remainder, or a <think> still present after the last closing tag, yields an empty
    // answer.
    if (value.isEmpty() || value.contains("<think>")) return "";
    return clip(value, ANSWER_LIMIT);
  }

  static String clip(String value, int limit) {
    if (value.length() <= limit) return value;
    int cut = limit;
    // Cuts one char earlier when the cut would split a surrogate pair; with limit 3600 and a high
    // surrogate at index 3599, 3599 chars are returned.
    if (Character.isHighSurrogate(value.charAt(limit - 1))) cut--;
    return value.substring(0, cut);
  }
}
