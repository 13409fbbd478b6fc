/**
 * Holds two texts and twenty short fields with no behavior. The fields are package-private, so
 * classes in the same package read and set them directly.
 */
public final class UnitData
{

    public UnitData()
    {
    }

    String descText;
    String nameText;
    short targetEffectId;
    short mpCost;
    short actionType;
    short statusRate;
    short cureType;
    short atk;
    short hitCount;
    short def;
    short targetMode;
    short powerRate;
    short hpCost;
    short critBonus;
    short element;
    short damageFormula;
    short agi;
    short bonusDamage;
    short luk;
    short casterEffectId;
    short statusTurns;
    short active;
}
