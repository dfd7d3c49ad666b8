/*
 * Builds, once during class initialization, one int table per RPC argument or result struct. Each
 * table is indexed by the ordinal of that struct's nested _Fields enum and holds a case number,
 * starting at 1, for each listed field. Every table is sized from its own enum's values().length,
 * so any ordinal of that enum is a valid index. Entries that are never set stay 0, a value no
 * listed field uses. Each store sits in its own try, so one absent constant costs only its own
 * entry, and the tables share no state with one another.
 */
package com.cysalix.rflow.core.app.r.base;

/**
 * Lookup tables that map the ordinal of each RPC struct's field enum to a case index.
 * A field missing at runtime is left unmapped.
 */
class AppRpcInterfaceSwitchMaps {
    /**
     * These blank static finals must each be assigned exactly once, in the static block below, and
     * that block allocates each one before filling it. The first read of any of them from another
     * class triggers that block.
     */
    static final int[] rWriteConsoleArgsFields;
    static final int[] rBusyArgsFields;
    static final int[] rReadConsoleArgsFields;
    static final int[] rShowMessageArgsFields;
    static final int[] rChooseFileArgsFields;
    static final int[] rFlushConsoleArgsFields;
    static final int[] rSaveHistoryArgsFields;
    static final int[] rLoadHistoryArgsFields;
    static final int[] canBrowseArgsFields;
    static final int[] canBrowseResultFields;
    static final int[] setFrameArgsFields;
    static final int[] setFrameResultFields;
    static final int[] selectFrameArgsFields;
    static final int[] selectFrameResultFields;
    static final int[] pagerArgsFields;
    static final int[] browserArgsFields;
    static final int[] viewArgsFields;
    static final int[] stateArgsFields;
    static final int[] stateResultFields;
    static final int[] openDeviceArgsFields;
    static final int[] openDeviceResultFields;
    static final int[] createGDArgsFields;
    static final int[] gdOpenArgsFields;
    static final int[] gdActivateArgsFields;
    static final int[] gdCircleArgsFields;
    static final int[] gdClipArgsFields;
    static final int[] gdCloseArgsFields;
    static final int[] gdDeactivateArgsFields;
    static final int[] gdHoldArgsFields;
    static final int[] gdFlushArgsFields;
    static final int[] gdLocatorArgsFields;
    static final int[] gdLineArgsFields;
    static final int[] gdMetricInfoArgsFields;
    static final int[] gdMetricInfoResultFields;
    static final int[] gdModeArgsFields;
    static final int[] gdNewPageOldArgsFields;
    static final int[] gdNewPageArgsFields;
    static final int[] gdPathArgsFields;
    static final int[] gdPolygonArgsFields;
    static final int[] gdPolylineArgsFields;
    static final int[] gdRectArgsFields;
    static final int[] gdRasterArgsFields;
    static final int[] gdSizeArgsFields;
    static final int[] gdSizeResultFields;
    static final int[] gdStrWidthArgsFields;
    static final int[] gdStrWidthResultFields;
    static final int[] gdTextArgsFields;
    static final int[] gdcSetColorArgsFields;
    static final int[] gdcSetFillArgsFields;
    static final int[] gdcSetLineArgsFields;
    /**
     * Unlike the others, this table is created in its own initializer. Static initializers run in
     * textual order, so the array exists before the block below writes into it. The values() call
     * sits outside any try, so an error raised there fails class initialization instead of being
     * swallowed.
     */
    static final int[] gdcSetFontArgsFields = new int[AppRpcInterface.gdcSetFont_args._Fields.values().length];

    static {
        // If ID had ordinal 0, slot 0 would become 1. The store happens only after ordinal()
        // succeeds, so a missing constant leaves its slot at 0 with nothing half written.
        try {
            gdcSetFontArgsFields[AppRpcInterface.gdcSetFont_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Case numbers follow the order of these stores, not the ordinals: CEX gets 2 wherever it
        // sits in the enum.
        try {
            gdcSetFontArgsFields[AppRpcInterface.gdcSetFont_args._Fields.CEX.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdcSetFontArgsFields[AppRpcInterface.gdcSetFont_args._Fields.PS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            gdcSetFontArgsFields[AppRpcInterface.gdcSetFont_args._Fields.LINEHEIGHT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            gdcSetFontArgsFields[AppRpcInterface.gdcSetFont_args._Fields.FONTFACE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            gdcSetFontArgsFields[AppRpcInterface.gdcSetFont_args._Fields.FONTFAMILY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Each table is allocated before its first store. Moving an allocation below its stores
        // would index a null array and throw NullPointerException, which the NoSuchFieldError
        // handlers do not catch.
        gdcSetLineArgsFields = new int[AppRpcInterface.gdcSetLine_args._Fields.values().length];
        try {
            gdcSetLineArgsFields[AppRpcInterface.gdcSetLine_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdcSetLineArgsFields[AppRpcInterface.gdcSetLine_args._Fields.LWD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdcSetLineArgsFields[AppRpcInterface.gdcSetLine_args._Fields.LTY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Two fields are mapped, ID to 1 and CC to 2; any other constant of this enum reads 0.
        gdcSetFillArgsFields = new int[AppRpcInterface.gdcSetFill_args._Fields.values().length];
        try {
            gdcSetFillArgsFields[AppRpcInterface.gdcSetFill_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdcSetFillArgsFields[AppRpcInterface.gdcSetFill_args._Fields.CC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Same shape as the fill table, ID then CC as 1 and 2, but counted separately because it
        // indexes a different enum.
        gdcSetColorArgsFields = new int[AppRpcInterface.gdcSetColor_args._Fields.values().length];
        try {
            gdcSetColorArgsFields[AppRpcInterface.gdcSetColor_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdcSetColorArgsFields[AppRpcInterface.gdcSetColor_args._Fields.CC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Six fields are numbered 1 to 6 in store order. For example, if STR had ordinal 3,
        // gdTextArgsFields[3] would hold 4.
        gdTextArgsFields = new int[AppRpcInterface.gdText_args._Fields.values().length];
        try {
            gdTextArgsFields[AppRpcInterface.gdText_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdTextArgsFields[AppRpcInterface.gdText_args._Fields.X.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdTextArgsFields[AppRpcInterface.gdText_args._Fields.Y.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            gdTextArgsFields[AppRpcInterface.gdText_args._Fields.STR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            gdTextArgsFields[AppRpcInterface.gdText_args._Fields.ROT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            gdTextArgsFields[AppRpcInterface.gdText_args._Fields.HADJ.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // Result tables hold a single entry, SUCCESS mapped to 1, so a lookup for any other
        // constant of the result enum yields 0.
        gdStrWidthResultFields = new int[AppRpcInterface.gdStrWidth_result._Fields.values().length];
        try {
            gdStrWidthResultFields[AppRpcInterface.gdStrWidth_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Numbering restarts at 1 in every table, so the same number names different fields in
        // different tables. Here 2 means STR; in the text table, 2 means X.
        gdStrWidthArgsFields = new int[AppRpcInterface.gdStrWidth_args._Fields.values().length];
        try {
            gdStrWidthArgsFields[AppRpcInterface.gdStrWidth_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdStrWidthArgsFields[AppRpcInterface.gdStrWidth_args._Fields.STR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // The size result table is built before its args table. The two are independent, so this
        // order changes nothing in their contents.
        gdSizeResultFields = new int[AppRpcInterface.gdSize_result._Fields.values().length];
        try {
            gdSizeResultFields[AppRpcInterface.gdSize_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        gdSizeArgsFields = new int[AppRpcInterface.gdSize_args._Fields.values().length];
        try {
            gdSizeArgsFields[AppRpcInterface.gdSize_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // This is the largest table, with ten fields numbered 1 to 10 in store order from ID
        // through INTERPOLATE.
        gdRasterArgsFields = new int[AppRpcInterface.gdRaster_args._Fields.values().length];
        try {
            gdRasterArgsFields[AppRpcInterface.gdRaster_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdRasterArgsFields[AppRpcInterface.gdRaster_args._Fields.IMG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdRasterArgsFields[AppRpcInterface.gdRaster_args._Fields.IMG_W.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            gdRasterArgsFields[AppRpcInterface.gdRaster_args._Fields.IMG_H.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            gdRasterArgsFields[AppRpcInterface.gdRaster_args._Fields.X.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            gdRasterArgsFields[AppRpcInterface.gdRaster_args._Fields.Y.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            gdRasterArgsFields[AppRpcInterface.gdRaster_args._Fields.W.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            gdRasterArgsFields[AppRpcInterface.gdRaster_args._Fields.H.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            gdRasterArgsFields[AppRpcInterface.gdRaster_args._Fields.ROT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        // INTERPOLATE is stored last and gets 10. If it is missing, only this slot stays unmapped
        // and the other nine keep their numbers.
        try {
            gdRasterArgsFields[AppRpcInterface.gdRaster_args._Fields.INTERPOLATE.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        // Rectangle corners are numbered X0, Y0, X1, Y1 as 2 to 5; the clip table further down
        // lists X0, X1, Y0, Y1 instead.
        gdRectArgsFields = new int[AppRpcInterface.gdRect_args._Fields.values().length];
        try {
            gdRectArgsFields[AppRpcInterface.gdRect_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdRectArgsFields[AppRpcInterface.gdRect_args._Fields.X0.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdRectArgsFields[AppRpcInterface.gdRect_args._Fields.Y0.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            gdRectArgsFields[AppRpcInterface.gdRect_args._Fields.X1.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            gdRectArgsFields[AppRpcInterface.gdRect_args._Fields.Y1.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Polyline and the polygon table below use the same four fields with the same numbers (ID
        // 1, N 2, X 3, Y 4). They still keep separate tables, because each is indexed by its own
        // enum's ordinals.
        gdPolylineArgsFields = new int[AppRpcInterface.gdPolyline_args._Fields.values().length];
        try {
            gdPolylineArgsFields[AppRpcInterface.gdPolyline_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdPolylineArgsFields[AppRpcInterface.gdPolyline_args._Fields.N.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdPolylineArgsFields[AppRpcInterface.gdPolyline_args._Fields.X.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            gdPolylineArgsFields[AppRpcInterface.gdPolyline_args._Fields.Y.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        gdPolygonArgsFields = new int[AppRpcInterface.gdPolygon_args._Fields.values().length];
        try {
            gdPolygonArgsFields[AppRpcInterface.gdPolygon_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdPolygonArgsFields[AppRpcInterface.gdPolygon_args._Fields.N.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdPolygonArgsFields[AppRpcInterface.gdPolygon_args._Fields.X.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            gdPolygonArgsFields[AppRpcInterface.gdPolygon_args._Fields.Y.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // There are six path fields: X is 4, Y is 5, and WINDING comes last as 6.
        gdPathArgsFields = new int[AppRpcInterface.gdPath_args._Fields.values().length];
        try {
            gdPathArgsFields[AppRpcInterface.gdPath_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdPathArgsFields[AppRpcInterface.gdPath_args._Fields.NPOLY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdPathArgsFields[AppRpcInterface.gdPath_args._Fields.NPER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            gdPathArgsFields[AppRpcInterface.gdPath_args._Fields.X.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            gdPathArgsFields[AppRpcInterface.gdPath_args._Fields.Y.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            gdPathArgsFields[AppRpcInterface.gdPath_args._Fields.WINDING.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // DEV_NR gets 2 here, while the gdNewPageOld table that follows maps only ID.
        gdNewPageArgsFields = new int[AppRpcInterface.gdNewPage_args._Fields.values().length];
        try {
            gdNewPageArgsFields[AppRpcInterface.gdNewPage_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdNewPageArgsFields[AppRpcInterface.gdNewPage_args._Fields.DEV_NR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        gdNewPageOldArgsFields = new int[AppRpcInterface.gdNewPageOld_args._Fields.values().length];
        try {
            gdNewPageOldArgsFields[AppRpcInterface.gdNewPageOld_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // MODE is 2, after ID.
        gdModeArgsFields = new int[AppRpcInterface.gdMode_args._Fields.values().length];
        try {
            gdModeArgsFields[AppRpcInterface.gdMode_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdModeArgsFields[AppRpcInterface.gdMode_args._Fields.MODE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // MetricInfo's result table is filled before its args table, which adds CH as 2 after ID.
        gdMetricInfoResultFields = new int[AppRpcInterface.gdMetricInfo_result._Fields.values().length];
        try {
            gdMetricInfoResultFields[AppRpcInterface.gdMetricInfo_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        gdMetricInfoArgsFields = new int[AppRpcInterface.gdMetricInfo_args._Fields.values().length];
        try {
            gdMetricInfoArgsFields[AppRpcInterface.gdMetricInfo_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdMetricInfoArgsFields[AppRpcInterface.gdMetricInfo_args._Fields.CH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Line endpoints are numbered X1, Y1, X2, Y2 as 2 to 5.
        gdLineArgsFields = new int[AppRpcInterface.gdLine_args._Fields.values().length];
        try {
            gdLineArgsFields[AppRpcInterface.gdLine_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdLineArgsFields[AppRpcInterface.gdLine_args._Fields.X1.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdLineArgsFields[AppRpcInterface.gdLine_args._Fields.Y1.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            gdLineArgsFields[AppRpcInterface.gdLine_args._Fields.X2.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            gdLineArgsFields[AppRpcInterface.gdLine_args._Fields.Y2.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // The locator, hold, deactivate, close and activate tables each map only ID to 1, so every
        // other constant of those enums reads 0.
        gdLocatorArgsFields = new int[AppRpcInterface.gdLocator_args._Fields.values().length];
        try {
            gdLocatorArgsFields[AppRpcInterface.gdLocator_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // FLUSH is 2, after ID.
        gdFlushArgsFields = new int[AppRpcInterface.gdFlush_args._Fields.values().length];
        try {
            gdFlushArgsFields[AppRpcInterface.gdFlush_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdFlushArgsFields[AppRpcInterface.gdFlush_args._Fields.FLUSH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        gdHoldArgsFields = new int[AppRpcInterface.gdHold_args._Fields.values().length];
        try {
            gdHoldArgsFields[AppRpcInterface.gdHold_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        gdDeactivateArgsFields = new int[AppRpcInterface.gdDeactivate_args._Fields.values().length];
        try {
            gdDeactivateArgsFields[AppRpcInterface.gdDeactivate_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        gdCloseArgsFields = new int[AppRpcInterface.gdClose_args._Fields.values().length];
        try {
            gdCloseArgsFields[AppRpcInterface.gdClose_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Clip bounds use the order X0, X1, Y0, Y1 for 2 to 5. Code reading this table must not
        // assume the rectangle's numbering, where Y0 is 3.
        gdClipArgsFields = new int[AppRpcInterface.gdClip_args._Fields.values().length];
        try {
            gdClipArgsFields[AppRpcInterface.gdClip_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdClipArgsFields[AppRpcInterface.gdClip_args._Fields.X0.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdClipArgsFields[AppRpcInterface.gdClip_args._Fields.X1.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            gdClipArgsFields[AppRpcInterface.gdClip_args._Fields.Y0.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            gdClipArgsFields[AppRpcInterface.gdClip_args._Fields.Y1.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // The circle fields are ID 1, X 2, Y 3 and R 4.
        gdCircleArgsFields = new int[AppRpcInterface.gdCircle_args._Fields.values().length];
        try {
            gdCircleArgsFields[AppRpcInterface.gdCircle_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdCircleArgsFields[AppRpcInterface.gdCircle_args._Fields.X.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdCircleArgsFields[AppRpcInterface.gdCircle_args._Fields.Y.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            gdCircleArgsFields[AppRpcInterface.gdCircle_args._Fields.R.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        gdActivateArgsFields = new int[AppRpcInterface.gdActivate_args._Fields.values().length];
        try {
            gdActivateArgsFields[AppRpcInterface.gdActivate_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Open puts W at 2 and H at 3, after ID. The openDevice table below has no ID entry, so
        // there W is 1 and H is 2.
        gdOpenArgsFields = new int[AppRpcInterface.gdOpen_args._Fields.values().length];
        try {
            gdOpenArgsFields[AppRpcInterface.gdOpen_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            gdOpenArgsFields[AppRpcInterface.gdOpen_args._Fields.W.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            gdOpenArgsFields[AppRpcInterface.gdOpen_args._Fields.H.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Only ID is mapped, to 1.
        createGDArgsFields = new int[AppRpcInterface.createGD_args._Fields.values().length];
        try {
            createGDArgsFields[AppRpcInterface.createGD_args._Fields.ID.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        openDeviceResultFields = new int[AppRpcInterface.openDevice_result._Fields.values().length];
        try {
            openDeviceResultFields[AppRpcInterface.openDevice_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        openDeviceArgsFields = new int[AppRpcInterface.openDevice_args._Fields.values().length];
        try {
            openDeviceArgsFields[AppRpcInterface.openDevice_args._Fields.W.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            openDeviceArgsFields[AppRpcInterface.openDevice_args._Fields.H.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // The state result maps SUCCESS to 1, like the other result tables.
        stateResultFields = new int[AppRpcInterface.state_result._Fields.values().length];
        try {
            stateResultFields[AppRpcInterface.state_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // This table is allocated but never written, so every lookup in it falls to the unmapped
        // 0. The selectFrame args, setFrame result, canBrowse args and rFlushConsole args tables
        // below are the same. If such an enum has no constants, the array simply has length 0.
        stateArgsFields = new int[AppRpcInterface.state_args._Fields.values().length];
        // COMMAND comes before ID here, so ID is 2 in this table although it is 1 in most others.
        viewArgsFields = new int[AppRpcInterface.view_args._Fields.values().length];
        try {
            viewArgsFields[AppRpcInterface.view_args._Fields.COMMAND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            viewArgsFields[AppRpcInterface.view_args._Fields.ID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // URL is 1 and IS_RHELP is 2.
        browserArgsFields = new int[AppRpcInterface.browser_args._Fields.values().length];
        try {
            browserArgsFields[AppRpcInterface.browser_args._Fields.URL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            browserArgsFields[AppRpcInterface.browser_args._Fields.IS_RHELP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Four pager fields are numbered FILE 1, HEADER 2, TITLE 3 and DELETE_FILE 4.
        pagerArgsFields = new int[AppRpcInterface.pager_args._Fields.values().length];
        try {
            pagerArgsFields[AppRpcInterface.pager_args._Fields.FILE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            pagerArgsFields[AppRpcInterface.pager_args._Fields.HEADER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            pagerArgsFields[AppRpcInterface.pager_args._Fields.TITLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            pagerArgsFields[AppRpcInterface.pager_args._Fields.DELETE_FILE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // The selectFrame result maps SUCCESS, but the setFrame result table two lines below maps
        // nothing.
        selectFrameResultFields = new int[AppRpcInterface.selectFrame_result._Fields.values().length];
        try {
            selectFrameResultFields[AppRpcInterface.selectFrame_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        selectFrameArgsFields = new int[AppRpcInterface.selectFrame_args._Fields.values().length];
        setFrameResultFields = new int[AppRpcInterface.setFrame_result._Fields.values().length];
        // Only WHICH is mapped, to 1.
        setFrameArgsFields = new int[AppRpcInterface.setFrame_args._Fields.values().length];
        try {
            setFrameArgsFields[AppRpcInterface.setFrame_args._Fields.WHICH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // The canBrowse result maps SUCCESS to 1, while its args table right after stays all
        // zeros.
        canBrowseResultFields = new int[AppRpcInterface.canBrowse_result._Fields.values().length];
        try {
            canBrowseResultFields[AppRpcInterface.canBrowse_result._Fields.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        canBrowseArgsFields = new int[AppRpcInterface.canBrowse_args._Fields.values().length];
        // Load history and save history each map FILE_NAME to 1, in tables of their own.
        rLoadHistoryArgsFields = new int[AppRpcInterface.rLoadHistory_args._Fields.values().length];
        try {
            rLoadHistoryArgsFields[AppRpcInterface.rLoadHistory_args._Fields.FILE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        rSaveHistoryArgsFields = new int[AppRpcInterface.rSaveHistory_args._Fields.values().length];
        try {
            rSaveHistoryArgsFields[AppRpcInterface.rSaveHistory_args._Fields.FILE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        rFlushConsoleArgsFields = new int[AppRpcInterface.rFlushConsole_args._Fields.values().length];
        // NEW_FILE is the only mapped field.
        rChooseFileArgsFields = new int[AppRpcInterface.rChooseFile_args._Fields.values().length];
        try {
            rChooseFileArgsFields[AppRpcInterface.rChooseFile_args._Fields.NEW_FILE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // A single-field table like this still has one slot per enum constant, so its length is
        // values().length, not 1.
        rShowMessageArgsFields = new int[AppRpcInterface.rShowMessage_args._Fields.values().length];
        try {
            rShowMessageArgsFields[AppRpcInterface.rShowMessage_args._Fields.MESSAGE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // PROMPT is 1 and ADD_TO_HISTORY is 2.
        rReadConsoleArgsFields = new int[AppRpcInterface.rReadConsole_args._Fields.values().length];
        try {
            rReadConsoleArgsFields[AppRpcInterface.rReadConsole_args._Fields.PROMPT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            rReadConsoleArgsFields[AppRpcInterface.rReadConsole_args._Fields.ADD_TO_HISTORY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // WHICH also appears in setFrame, but the two constants belong to different enums, so both
        // can map to 1 without conflict.
        rBusyArgsFields = new int[AppRpcInterface.rBusy_args._Fields.values().length];
        try {
            rBusyArgsFields[AppRpcInterface.rBusy_args._Fields.WHICH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // This is the last table filled. Other threads that touch the class wait until
        // initialization completes, so they see the tables only after all of them are built.
        rWriteConsoleArgsFields = new int[AppRpcInterface.rWriteConsole_args._Fields.values().length];
        try {
            rWriteConsoleArgsFields[AppRpcInterface.rWriteConsole_args._Fields.TEXT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // O_TYPE maps to 2. If it is absent at runtime, the error is swallowed like the others and
        // the class still finishes initializing.
        try {
            rWriteConsoleArgsFields[AppRpcInterface.rWriteConsole_args._Fields.O_TYPE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
