/*
 * Holds lookup tables that map the ordinal of a PlayOrder, PlaylistStatus, PlaybackState or
 * RepeatMode constant to a case number starting at 1. The tables are filled once, when the class
 * is first loaded. Each table is sized to its enum's constant count at runtime, and any slot not
 * assigned stays 0. So code that switches on these numbers gets 0 for a constant not listed here.
 * Each assignment has its own try block catching NoSuchFieldError, so a constant missing at
 * runtime leaves only its own slot unset and class loading still succeeds.
 */
package com.lannenix.waletsuper;

final class EnumSwitchMaps2
{

    /**
     * The PlayOrder table is created where it is declared. The other three tables are created in
     * the static block just before they are filled.
     */
    static final int[] $SwitchMap$com$lannenix$waletsuper$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$lannenix$waletsuper$PlaylistStatus;
    static final int[] $SwitchMap$com$lannenix$waletsuper$PlaybackState;
    static final int[] $SwitchMap$com$lannenix$waletsuper$RepeatMode;

    static 
    {
        try
        {
            $SwitchMap$com$lannenix$waletsuper$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) { }
        try
        {
            $SwitchMap$com$lannenix$waletsuper$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) { }
        $SwitchMap$com$lannenix$waletsuper$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$lannenix$waletsuper$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) { }
        try
        {
            $SwitchMap$com$lannenix$waletsuper$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) { }
        try
        {
            $SwitchMap$com$lannenix$waletsuper$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) { }
        // Case numbers follow the order of the assignments, not the enum's ordinals. Preparing
        // gets 1 and Paused gets 4, wherever they fall in PlaybackState.
        $SwitchMap$com$lannenix$waletsuper$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$lannenix$waletsuper$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) { }
        try
        {
            $SwitchMap$com$lannenix$waletsuper$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) { }
        try
        {
            $SwitchMap$com$lannenix$waletsuper$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) { }
        try
        {
            $SwitchMap$com$lannenix$waletsuper$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError ex) { }
        // RepeatMode is filled last. OFF, ONE_TRACK and ALL_TRACKS get 1, 2 and 3, in that order.
        $SwitchMap$com$lannenix$waletsuper$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$lannenix$waletsuper$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError ex) { }
        try
        {
            $SwitchMap$com$lannenix$waletsuper$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError ex) { }
        try
        {
            $SwitchMap$com$lannenix$waletsuper$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError ex) { }
    }
}
