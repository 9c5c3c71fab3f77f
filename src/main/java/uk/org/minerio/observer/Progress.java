/*
 * Callback for reporting how far a task has got, as a percentage with a message.
 */
package uk.org.minerio.observer;

public interface Progress
{
  void update(int percentage, String message);
}
