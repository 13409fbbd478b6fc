/**
 * Base record with display text and a priority, extended by ActorTemplate.
 */
public class NamedEntry
{
    public NamedEntry()
    {
    }

    String title;
    String description;
    short priority;
}
