/**
 * Plain record with no behaviour; each short field holds -32768..32767.
 */
public final class UnitData
{

    public UnitData()
    {
    }

    String descText;
    String nameText;
    short iconId;
    short cost;
    short level;
    short attackBase;
    short defenseBase;
    short atk;
    short atkPlus;
    short def;
    short skillPoint;
    short speedBase;
    short hpMax;
    short hpRegen;
    short mpMax;
    short mpRegen;
    short agi;
    short spRegen;
    short luk;
    short battleBg;
    short expBase;
    short goldBase;
}
