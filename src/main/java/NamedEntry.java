/**
 * Base record with display text and a price, extended by ActorTemplate (equipment) and SpriteFrame (items).
 */
public class NamedEntry
{
    public NamedEntry()
    {
    }

    String title;
    String description;
    short price;
}
