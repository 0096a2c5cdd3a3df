package SellaNia;

// Class containing static lookup tables
public class GameTables
{
    // Offsets of the controls sprite from the screen centre on the main menu, per menu item
    public static final int menuOffsets[][] = {
        {-10, 20},
        {12, 17},
        {0, 0}
    };

    // Offsets of the controls sprite on the start and end screens, per menu item
    public static final int screenOffsets[][] = {
        {-10, 65},
        {12, 62},
        {0, 0}
    };

    // Static init flag
    public static final boolean begun = initRanges();

    /**
     * Always returns true; it runs once, when the class constants are initialized, to set
     * begun.
     */
    public static boolean initRanges()
    {
        return true;
    }
}
