/*
 * Keeps the program's display texts in one static, process-wide Hashtable that maps String keys to
 * String values. The static block fills the table once, during class initialization, so every
 * entry exists before the first call to get, put or keys goes ahead. get reads a value. put adds
 * or overrides one for all callers at run time. keys enumerates what is stored. Besides plain
 * text, many values are data that the same table can resolve: space-separated word lists whose
 * words, with a key prefix, name further keys; Alternate entries naming other keys; key-stroke
 * strings; "yes" flags; and texts with numbered %n markers.
 */
package net.rim.ide.core;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table of the IDE's user-visible strings (menus, labels, hints, warnings, informational and error messages),
 * looked up by key so that they can be changed and localized in one place.
 */
public class Resources {

    /**
     * The single shared table. It is private and static, so get, put and keys are the only ways
     * in. The no-argument Hashtable constructor starts with a default capacity of 11 and a load
     * factor of 0.75, so the table grows many times while the static block adds its entries.
     * Hashtable rejects null keys and null values with a NullPointerException. It synchronizes
     * each method, so single get and put calls from several threads run one at a time on the
     * table.
     */
    private static Hashtable resourceStrings = new Hashtable();

    static {
        // Class initialization runs this block once. It runs after the field declaration above has
        // assigned the table, because static initializers run in textual order. The JVM makes any
        // other thread that touches the class wait until the block finishes, so no caller can see
        // a half-filled table. If a key were put twice here, the later value would replace the
        // earlier one without warning. This value has three numbered markers, %1, %2 and %3,
        // stored as literal text. Nothing in this class replaces them.
        resourceStrings.put("ObjectsLocalReference", "%1 referenced by '%2' in %3");
        // Keys ending in Hint sit beside a base key without that suffix. Here the base key
        // MenuProjectDependencies holds the label "&Dependencies ..." and
        // MenuProjectDependenciesAccelerator holds "control D". These are separate entries. If a
        // base key is renamed, get on the old suffixed names still returns their entries, and get
        // on the new suffixed names returns null until those entries are added too.
        resourceStrings.put("MenuProjectDependenciesHint", "Set dependencies of the currently selected project");
        // The value is the empty string, not a missing entry. get returns "" here, while an absent
        // key gives null, so a null check alone treats this key as present. The same holds for
        // MenuEditCopyHint, MenuEditCutHint, MenuEditPasteHint, MenuWindowNextFileHint,
        // MenuWindowPreviousFileHint, MenuFileRecentItems, MenuFileRecentWorkspaceItems and
        // ErrorExprIsComment.
        resourceStrings.put("MenuHelpAboutHint", "");
        resourceStrings.put("WorkspaceRIMProperties", "ACME");
        // The ampersand is stored as part of the text, just before the letter it marks ("R" here).
        // get returns the value as it is; this class neither strips nor reads the marker. The same
        // base key has MenuDebugRestartHint and MenuDebugRestartAccelerator ("shift F9") as
        // companion entries.
        resourceStrings.put("MenuDebugRestart", "&Restart");
        // This and OptionsCheckWorkspaceBareProjects both carry the same parenthetical "(requires
        // workspace reload)". OptionsDisableBrowser carries "(requires restart)" instead. Such
        // notes are plain text inside the value, not flags the table reads.
        resourceStrings.put("OptionsCheckWorkspaceFlatProjects", "Display non-nested project folders (requires workspace reload)");
        resourceStrings.put("MenuViewObjectStatsHint", "Object statistics for the Virtual Machine");
        // A flag entry: the key is the base key PopupBrowserBreakOnException plus the suffix
        // IsCheck, and the value is the word "yes". Every IsCheck and IsMenu entry in this table
        // holds "yes"; none holds "no". A flag that is not set is simply an absent key, for which
        // get returns null, so the only test the table supports is present-and-"yes" against null.
        resourceStrings.put("PopupBrowserBreakOnExceptionIsCheck", "yes");
        // The Hint gives a full sentence for the short label kept under the base key
        // MenuBuildConfigurationEdit ("&Edit"). That base key is also reached as the single word
        // "Edit" in MenuBuildConfigurationItems.
        resourceStrings.put("MenuBuildConfigurationEditHint", "Create and delete build configurations (sets of active projects)");
        // Reached only by name: PopupWorkspaceFindInFilesAlternate holds
        // "PopupWorkspaceStopFindInFiles" as its value. The PopupWorkspace word list names
        // FindInFiles but not StopFindInFiles. Renaming this key therefore also means changing
        // that Alternate value, or a second get on the name it holds returns null.
        resourceStrings.put("PopupWorkspaceStopFindInFiles", "Stop &Find in Files");
        resourceStrings.put("MenuProjectAddProject", "Add &Project to Workspace ...");
        resourceStrings.put("MenuBuildBuildAllHint", "Build all projects in the current workspace");
        resourceStrings.put("ErrorNoViewer", "No program is associated with this file type.");
        resourceStrings.put("OWNewXmlFile", "Xml");
        resourceStrings.put("TitleObjectOptions", "Objects window options");
        resourceStrings.put("ObjectOptionsShowGroup", "Show group members");
        resourceStrings.put("ObjectOptionsShowRecursiveSizes", "Show recursive sizes");
        resourceStrings.put("OptionsDisableBrowser", "Disable packages view, class browsing, auto-complete (requires restart)");
        // The ampersand marks the "p" of "Workspace". Within the MenuFileItems list, every entry
        // that has a marker marks a different letter (see MenuFileItems), so a new File menu entry
        // needs a marked letter not already used there.
        resourceStrings.put("MenuFileNewWorkspace", "New Works&pace...");
        resourceStrings.put("GeneralProperties", "Options");
        resourceStrings.put("ProfileCalls", "Calls");
        resourceStrings.put("OWLocationLabel", "Location:");
        resourceStrings.put("StatusNoWorkspace", "No workspace loaded");
        // One of four DangerousWait texts: DangerousWaitHeading is a heading line, while
        // DangerousWaitHolding ("While holding lock on %1: %2") and DangerousWaitOn ("Waiting on
        // %1: %2") take two markers. This one takes a single marker. The status-line word for the
        // same condition is under StatusDangerousWait.
        resourceStrings.put("DangerousWaitAt", "Lock acquired at %1");
        resourceStrings.put("MenuDebugBreakDeleteAll", "De&lete All");
        resourceStrings.put("KeyMapNameKeyMaps", "Name of resource files");
        resourceStrings.put("InfoBuildClean", "Cleaning %1");
        resourceStrings.put("ProfileNothing", "Profiling Disabled");
        // IsMenu flag for the base key MenuDebugProcess ("Process"). The entries it groups are
        // listed in MenuDebugProcessItems as ClearHighWater, ClearTotalAllocations and
        // ClearTotalCPU. Each word, prefixed with MenuDebugProcess, is a key here and also has its
        // own Hint entry, for example MenuDebugProcessClearTotalCPU and
        // MenuDebugProcessClearTotalCPUHint.
        resourceStrings.put("MenuDebugProcessIsMenu", "yes");
        resourceStrings.put("PopupVarShowToString", "Show &toString()");
        // The marker stands where the rejected code goes, after the colon and a space. With %1 =
        // "xx_YY" the text would read "Invalid locale ISO code: xx_YY".
        // OWKeyMapProjectPreferredLang and OWResourceProjectPreferredLang ask for that code.
        resourceStrings.put("ErrorInvalidLocaleCode", "Invalid locale ISO code: %1");
        resourceStrings.put("InfoHeapDumpLoadingObjects", "Loading Objects");
        // Status texts with one marker after " - ": StatusNew, StatusException and
        // StatusUncaughtException all end in "- %1". Status texts without a marker, such as
        // StatusRunning or StatusIdle, are complete as stored.
        resourceStrings.put("StatusNew", "Object created - %1");
        resourceStrings.put("PopupWorkspaceAddFileHint", "Add an existing file to the workspace");
        resourceStrings.put("PopupResourceDeleteRow", "&Delete Value");
        resourceStrings.put("ButtonSaveSimulatorPrefs", "Sa&ve Options");
        // Key-stroke values are written as optional modifier words (control, shift, alt) followed
        // by a key name, separated by spaces. The same "DELETE" is stored under
        // PopupBookmarksDeleteAccelerator, PopupWatchDeleteAccelerator and
        // PopupWorkspaceRemoveAccelerator, each for an entry in a different popup list. "shift
        // DELETE" is shared by PopupBreakpointsDeleteAllAccelerator and
        // PopupWatchDeleteAllAccelerator.
        resourceStrings.put("PopupBreakpointsDeleteAccelerator", "DELETE");
        resourceStrings.put("ObjectsRAM", "RAM");
        resourceStrings.put("PopupFindOneOrMoreHint", "Match one or more of the preceding pattern");
        resourceStrings.put("OptionsOnlyMirroredFiles", "Only use mirrored debug files");
        // Top-level menu label. It is reached through the Menu key's word list ("View" plus the
        // prefix Menu), and its entries through MenuViewItems.
        resourceStrings.put("MenuView", "&View");
        resourceStrings.put("CheckBoxGeneralPropertiesCheckUseVersioning", "Use versioning highlighting from given resource");
        // Paired with ResourceEditorEditLineBlankError, which says "resource keys" where this says
        // "key map keys". Most KeyMapEditor texts have a ResourceEditor counterpart, each kept as
        // its own entry, so a wording change to one leaves the other as it was.
        resourceStrings.put("KeyMapEditorEditLineBlankError", "New key map keys cannot be blank.");
        resourceStrings.put("OptionsFontDefaultLabel", "Set fonts for windows in the IDE:");
        resourceStrings.put("PopupBreakpointsDeleteHint", "Delete the selected breakpoint");
        resourceStrings.put("OptionsDebugEnableEdit", "Enable editor while debugging.");
        resourceStrings.put("PopupWorkspaceRCSCheckOutHint", "Check out the selected file");
        resourceStrings.put("PopupFindOr", "Or");
        // "F9" is stored for this key, for PopupSourceToolsBreakAtCursorAccelerator and for
        // MenuDebugBreakAtCursorAccelerator. PopupSourceToolsBreakAtCursorAlternate names
        // PopupSourceToolsBreakClearAtCursor, so the set and clear entries of that pair carry the
        // same key stroke. Changing one stroke without the other leaves the pair unequal.
        resourceStrings.put("PopupSourceToolsBreakClearAtCursorAccelerator", "F9");
        resourceStrings.put("ErrorEntryAddFile", "Cannot add files to an alternate entry point.");
        // PopupWatch lists Add, Delete and DeleteAll. This Add entry has a Hint and the "INSERT"
        // accelerator, which PopupWorkspaceAddFileAccelerator also uses.
        resourceStrings.put("PopupWatchAdd", "Add &New Watch...");
        resourceStrings.put("PopupFindAnyCharHint", "Match any character");
        resourceStrings.put("OptionsOutputBorder", "Output");
        resourceStrings.put("PopupBrowserCopyQualified", "&Copy Qualified Name");
        // An Alternate entry: its value is not display text but the name of another key,
        // PopupSourceToolsBookmarkAtCursorRemove, which holds "Remove Bookmar&k". Both halves of
        // the pair carry "control K" as accelerator, the same stroke as
        // MenuEditAddBookmarkAccelerator. get returns only the name, so reading the partner's text
        // takes a second get with that name as key.
        resourceStrings.put("PopupSourceToolsBookmarkAtCursorSetAlternate", "PopupSourceToolsBookmarkAtCursorRemove");
        resourceStrings.put("KeyMapEditorPopupNoDeleteErrorLines", "Error lines cannot be deleted from the view");
        resourceStrings.put("PopupVarShowSourceHint", "Show source code which implements the class of the selected item");
        resourceStrings.put("TitleRenameFile", "Rename file");
        // The View menu label for the bookmarks window. Its Hint is MenuViewBookmarksHint and its
        // window title is TitleBookmarks. "Bookmarks" is also one of the words in the Windows
        // list.
        resourceStrings.put("MenuViewBookmarks", "&Bookmarks");
        resourceStrings.put("OptionsIgnoreImportedJars", "Ignore date of imported jar files");
        resourceStrings.put("MenuBuildClean", "&Clean");
        // Parser message family with no markers: ErrorExpectingFloat, ErrorExpectingInteger,
        // ErrorExpectingChar, ErrorNotHexInt and ErrorExpectEndExpr are complete sentences.
        // ErrorExpecting is the one that takes the expected token as %1 inside quotes.
        resourceStrings.put("ErrorExpectingFloat", "Expecting a floating-point number.");
        resourceStrings.put("ButtonKeyMapShowKeys", "Edit K&eys");
        resourceStrings.put("ShortCutPressKey", "Use the keyboard to set the new accelerator");
        // Two markers in parentheses. With %1 = "Pkg" and %2 = "KeyA" the text reads "Pkg
        // (protected by KeyA)". ProtectKeyTitle follows a similar parenthesized shape with three
        // markers.
        resourceStrings.put("ProtectOtherKey", "%1 (protected by %2)");
        resourceStrings.put("ErrorUnexpectedEndExpr", "Unexpected end of expression.");
        resourceStrings.put("LocksVarName", "Lock");
        resourceStrings.put("TitleInfoAbout", "About the BlackBerry Java Development Environment");
        resourceStrings.put("ErrorExpectingInteger", "Expecting an integer.");
        resourceStrings.put("OptionsShowSourceTabs", "Show tabbed list of open windows");
        resourceStrings.put("ButtonSearchDirectory", "&Search");
        resourceStrings.put("PopupFindInteger", "Integer");
        // One of the control-letter strokes used by the main menu: "control O" Open, "control S"
        // Save, "control F" Find, "control G" Goto, "control B" Bookmarks, "control Z" Undo,
        // "control Y" Redo, "control R" return to last location.
        resourceStrings.put("MenuFileOpenAccelerator", "control O");
        resourceStrings.put("MenuDebugBreakDisableAll", "&Disable All");
        resourceStrings.put("TitleLoadingClassInfo", "Loading class information");
        resourceStrings.put("ObjectsProcessInvalidEntry", "Process ID must be an integer value");
        // The \n escape becomes a real line-feed character in the stored String, so the question
        // and "Proceed?" sit on separate lines in the value. Many Question texts use the same
        // escape.
        resourceStrings.put("QuestionStopDebugger", "This command will stop the debugger.\nProceed?");
        // IsMenu flag for MenuBuildConfiguration. Its word list, MenuBuildConfigurationItems,
        // holds the single word "Edit", which with the prefix names MenuBuildConfigurationEdit
        // ("&Edit").
        resourceStrings.put("MenuBuildConfigurationIsMenu", "yes");
        resourceStrings.put("MenuBuildBuild", "&Build");
        resourceStrings.put("OptionsWizardTitleWorkspace", "Workspaces");
        resourceStrings.put("TitleLoadingDebug", "Loading debug information");
        resourceStrings.put("RdbContentsTitleVersion", "Version");
        resourceStrings.put("PopupBreakpointsOnAnyNew", "When any ob&ject is created");
        resourceStrings.put("MenuEditRemoveBookmark", "Remove Bookm&ark");
        // The markers appear in the order %1, %4, %2, %3, so their numbers name arguments, not
        // positions in the text. The line break puts %3 on a second line inside its own angle
        // brackets. With %1 = "a", %2 = "b", %3 = "c" and %4 = "d", replacing each marker by
        // number gives "a d <b>" and then " <c>" on the next line.
        resourceStrings.put("ResourceCmdLineMessageFormatPattern", "%1 %4 <%2>\n <%3>");
        resourceStrings.put("MenuFileCloseAllHint", "Close all editors");
        // Thread-state fragments framed by "[ " and " ]": VarThreadProcessThread,
        // VarThreadOwnsObject, VarThreadWaitingThread, VarThreadSynchingThread,
        // VarThreadWaitingObject, VarThreadOwnedBy and VarThreadWaitingToEnterObject each carry
        // one marker inside the brackets. The bare state words (VarThreadRunning, VarThreadDead
        // and others) have no brackets and no marker.
        resourceStrings.put("VarThreadProcessThread", "[ thread %1 ]");
        resourceStrings.put("OptionsColorsBorder", "Colors");
        resourceStrings.put("PopupKeyMapKeyMapLineDoesNotExistMsg", "This resource line does not exist");
        resourceStrings.put("PopupSourceToolsBookmarkAtCursorSetHint", "Set Bookmark");
        resourceStrings.put("ObjectsProcessLabel", "Process:");
        // The value is one string literal, wrapped to the next source line only for length. The \n
        // in the middle splits it into two lines of text. ResourcePackageDialogDefaultLine has the
        // same first sentence but a different second sentence.
        resourceStrings.put("KeyMapPackageDialogDefaultLine",
                "The resource cannot have a blank package line. \nAlter defaults in the key map editor options window.");
        // "alt ENTER" is the only accelerator here built from alt plus ENTER. It belongs to
        // PopupWorkspaceProperties ("&Properties..."), one of the words in the PopupWorkspace
        // list.
        resourceStrings.put("PopupWorkspacePropertiesAccelerator", "alt ENTER");
        resourceStrings.put("ResourceCmdLineMessageFormatBracesError", "Format error: no matching braces ");
        // ObjectsDeleted and ObjectsAdded ("Objects Added: %1") are a pair of count lines.
        // ObjectsNumObjects ("%1 objects.") and ObjectsTotalSize ("Size: %1") are similar
        // one-marker summaries for the objects window.
        resourceStrings.put("ObjectsDeleted", "Objects Deleted: %1");
        resourceStrings.put("MenuDebugInto", "Step &Into");
        resourceStrings.put("MenuDebugBreakOnAnyNew", "When any ob&ject is created");
        resourceStrings.put("InfoHeapDumpProcessingObjects", "Processing Objects");
        // The file name marker sits inside single quotes at the start, then a \n starts the
        // question line. QuestionReplaceDirtyFile covers a file changed both outside and inside
        // the program; QuestionProjectModified and QuestionProjectModifiedAndDirty make the same
        // split for workspace files.
        resourceStrings.put("QuestionReplaceDirtyFile",
                "'%1' has been changed by an external program and by the development environment.\nDo you want to reload the file from disk?");
        // A confirmation with no markers and no line break. The whole question is one line of
        // text, unlike most Question entries, which break before the question part.
        resourceStrings.put("AskOkayToDeleteFileSystem",
                "When the model type is changed the file system needs to be deleted. Are you sure you want to change the model?");
        resourceStrings.put("ProjectOptionsTreatWarningsAsErrors", "Treat warnings as errors");
        resourceStrings.put("MenuBuildCleanHint", "Clean all active projects and projects they depend on");
        resourceStrings.put("ResourceNameResources", "Name of resource files");
        // One of the ProjectType labels. The table holds ProjectTypeCLDC,
        // ProjectTypeCLDCEntryPoint, ProjectTypeMIDlet, ProjectTypeMIDletEntryPoint,
        // ProjectTypeLibrary and ProjectTypeECMAScript, plus ProjectType itself with the field
        // caption "Project type:".
        resourceStrings.put("ProjectTypeCLDC", "BlackBerry Application");
        resourceStrings.put("MenuEditFindHint", "Find a string in the currently selected window");
        resourceStrings.put("PopupKeyMapCopyColHint", "Copy all values in this column");
        resourceStrings.put("MenuEditBookmarksHint", "Open the bookmarks window");
        // "control C" is shared by this key, MenuEditCopyAccelerator and
        // PopupSourceToolsCopyAccelerator. In the same way, "control X" and "control V" are each
        // shared by a MenuEdit and a PopupSourceTools accelerator.
        resourceStrings.put("PopupBrowserCopyQualifiedAccelerator", "control C");
        resourceStrings.put("ErrorWrongVersion", "JDK Version 1.3 or greater is required.");
        resourceStrings.put("KeyMapEditorContentsTabRoot", "Root");
        resourceStrings.put("PopupSourceToolsCutAccelerator", "control X");
        resourceStrings.put("ConfigJavadocClassTextDescription", "Additional text for classes:");
        // The markers are used in the order %2, %1: the project name (%2) comes first and the file
        // name (%1) second. With %1 = "A.java" and %2 = "P" the text reads "Project 'P' already
        // contains file 'A.java'".
        resourceStrings.put("ErrorFileAlreadyInProject", "Project '%2' already contains file '%1'");
        resourceStrings.put("StatusRunning", "Running");
        // ProfileSample and ProfileSampleAccurate are sibling choices with the same "10mS"
        // interval. They differ in their parenthetical: breakpoints enabled here, disabled in the
        // accurate variant.
        resourceStrings.put("ProfileSample", "Samples (10mS, Breakpoints enabled)");
        resourceStrings.put("AlterResourceDeleteButton", "Delete");
        resourceStrings.put("MenuProjectGenerateALXHint", "Generate the file used by the desktop loader to install new applications");
        resourceStrings.put("ProjectImportsLabel", "Imported jar files:");
        // Flag for PopupVarDisplayArraysAsString, a key that the PopupVar word list does not name.
        // That entry is reached through PopupVarShowAsStringAlternate, whose value lists it
        // together with PopupVarShowMoreString.
        resourceStrings.put("PopupVarDisplayArraysAsStringIsCheck", "yes");
        resourceStrings.put("OptionsEditorBorder", "Editor");
        resourceStrings.put("KeyMapContentsTitleVersion", "Version hash");
        resourceStrings.put("WorkspaceVersionOverride", "Project Version Override:");
        // F10 strokes: plain "F10" is MenuDebugOverAccelerator and "shift F10" is this one. The
        // two entries are in different menus, MenuDebugItems and MenuWindowItems.
        resourceStrings.put("MenuWindowShowPopupAccelerator", "shift F10");
        resourceStrings.put("PopupSourceToolsBreakAtCursor", "Set &Breakpoint at Cursor");
        // The value begins with a space and ends with a line feed, so pieces like this can follow
        // one another and each ends its own line. With %1 = "x" and %2 = "y" it reads " <x><y>"
        // followed by a newline.
        resourceStrings.put("ResourceCmdLineFormatMismatchPatternChars", " <%1><%2>\n");
        resourceStrings.put("BreakpointsResumeCondition", "Resume if true");
        resourceStrings.put("PopupProfileShowSourceHint", "Show source code at the selected item");
        resourceStrings.put("ShortCutWorkspacePackages", "Workspace (class)");
        resourceStrings.put("ProjectCheckBoxRunOnStartup", "Auto-run on startup");
        resourceStrings.put("ButtonResourceUpdate", "&Update");
        resourceStrings.put("QuestionRCSAddFile", "Add %1 to source control?");
        // A word list: words separated by single spaces, with a lone "-" as an item of its own.
        // Each word other than "-", prefixed with MenuWindow, is a key in this table. NextFile
        // gives MenuWindowNextFile ("Ne&xt File") and ShowPopup gives MenuWindowShowPopup ("&Show
        // popup menu"). This list ends with "-". MenuWindowList ("L&ist...") is a key here but is
        // not named in the list.
        resourceStrings.put("MenuWindowItems",
                "NextFile PreviousFile ToFile ToClipboard Close CloseOutput - ShowPopup - Cascade Tile TileVertical TileHorizontal -");
        resourceStrings.put("PopupFindTaggedExpression", "Tagged Expression");
        // The plain title. TitleResourceEditor ("Resource Editor - '%1' %2") is the form with
        // markers. The key map editor has the same pair, TitleKeyMapEditorSimple and
        // TitleKeyMapEditor.
        resourceStrings.put("TitleResourceEditorSimple", "Resource Editor");
        resourceStrings.put("OWNewWorkspace", "Empty");
        resourceStrings.put("MemStatsAllocated", "Allocated");
        resourceStrings.put("FilePropertiesBuild", "Build");
        resourceStrings.put("AlterResourceDialogRemoveButton", "&Remove");
        // Hint for PopupObjectsShowReferencesFrom. All six words in the PopupObjects list have a
        // Hint entry formed by adding the suffix Hint to the prefixed word.
        resourceStrings.put("PopupObjectsShowReferencesFromHint", "Show a list of objects referenced directly or indirectly by the selected object");
        // The add dialog title for key map headers names the .rhmap extension. The matching
        // resource title, ResourcePackageAddTitle, names .rrh.
        resourceStrings.put("KeyMapPackageAddTitle", "Add key map header (.rhmap) file");
        resourceStrings.put("FindLabelInProject", "In project: ");
        resourceStrings.put("OptionsSimulatorBorder", "Simulator");
        // The marker follows "Revert" on the second line after the \n. QuestionRCSCheckOut,
        // QuestionRCSAddFile and QuestionRCSFailedForceReadWrite also each take one file marker.
        resourceStrings.put("QuestionAskRevertFile", "This will discard all changes made since the file was checked out.\nRevert %1?");
        resourceStrings.put("MenuEditPaste", "&Paste");
        // Image check boxes come in two texts: ImageCheckBoxIcon for the icon and this one for the
        // focus icon. The matching project labels are ProjectIconFilesLabel and
        // ProjectRolloverIconFilesLabel.
        resourceStrings.put("ImageRolloverCheckBoxIcon", "Use as application focus icon");
        resourceStrings.put("ButtonBrowse", "&Browse...");
        resourceStrings.put("ProjectCheckBoxNoImport", "Make .cod file non-importable");
        resourceStrings.put("TitleCollectCallProfile", "Collecting method invocation information");
        resourceStrings.put("PopupResourceUpdateVersion", "Mark translation &correct");
        resourceStrings.put("FilePropertiesGeneral", "General");
        resourceStrings.put("WizardProjectPanelTitle", "Project Wizard name");
        resourceStrings.put("WizardHelpScreensTitle", "Wizard");
        // "control D" is stored for three keys: this one, PopupWorkspaceDependenciesAccelerator
        // and MenuProjectDependenciesAccelerator. They belong to the PopupSourceTools list, the
        // PopupWorkspace list and MenuProjectItems respectively.
        resourceStrings.put("PopupSourceToolsShowDefinitionAccelerator", "control D");
        resourceStrings.put("QuestionKeyMapEditorConfirmConvertSymbols", "Convert symbols? This will overwrite current symbol groups.");
        resourceStrings.put("ResourceCmdLineReconcileSavedAs", "Results saved as: ");
        resourceStrings.put("DangerousWaitHeading", "Dangerous wait operation:");
        // Wrap notices come as a pair: InfoErrorWrappedFirst and InfoErrorWrappedLast. Neither has
        // a marker.
        resourceStrings.put("InfoErrorWrappedFirst", "Wrapped to first error message.");
        resourceStrings.put("MenuDebugBreakOnException", "&When exceptions are thrown...");
        resourceStrings.put("ErrorBadIPProxyCommand", "The MDS-CS simulator command does not exist: %1");
        resourceStrings.put("OutputFiltersDialogFilterSet", "Filter Set");
        resourceStrings.put("MenuDebugHeapDumpHint", "Dump the JVM heap in the HPROF binary format");
        resourceStrings.put("MenuFileClose", "&Close");
        resourceStrings.put("ButtonFind", "&Find");
        resourceStrings.put("VarTotalAllocs", "Total allocations");
        resourceStrings.put("OptionsKeyMapEditor", "Key Map Editor");
        // The directory name in quotes starts the second line, after the \n. The question is one
        // sentence split over two lines.
        resourceStrings.put("QuestionRemoveDirectory", "Are you sure you want to remove directory\n'%1' and all of its contents from the workspace?");
        // A popup word list. Popup lists use the list's own key as prefix without an Items suffix:
        // ShowDefinition names PopupBrowserShowDefinition. Three of its words have accelerators:
        // ShowDefinition "F12", CopyQualified "control C", SwitchView "shift F12". BreakOnNew and
        // BreakOnException have IsCheck flags.
        resourceStrings.put("PopupBrowser",
                "ShowDefinition Help CopyQualified - SwitchView CollapseAll - BreakOnNew BreakOnException");
        resourceStrings.put("ButtonLaunchSimulator", "&Launch Simulator");
        resourceStrings.put("ErrorUSBLibraryNotPresent",
                "Cannot find RIMUsbJni.dll. Without this dll the IDE cannot connect to USB enabled handhelds.\nAdd RIMUsbJni to java.library.path");
        // The Build menu has three build scopes, each with a label, Hint and sometimes an
        // accelerator: MenuBuildBuild ("F7"), MenuBuildBuildAll ("alt F7") and this BuildSelected,
        // which has no accelerator entry.
        resourceStrings.put("MenuBuildBuildSelected", "B&uild Selected");
        resourceStrings.put("OptionsResourceEditor", "Resource Editor");
        resourceStrings.put("MenuEditRedoHint", "Redo the last change in the current editor");
        resourceStrings.put("ErrorInBreakCondition", "Error in breakpoint condition:");
        resourceStrings.put("ErrorChildMapUpdate", "Warning! Child maps were not properly updated to reflect the change!");
        // The value "??" is identical to ResourceEditorSetDefaultValue. The two are separate
        // entries, so changing one does not change the other.
        resourceStrings.put("KeyMapEditorSetDefaultValue", "??");
        // The KeyMapNewIDDialog group: Title ("Create New ID for %1"), this Label,
        // InvalidIDFormat, Blank, IDTooLong and DefaultToo. Most carry the id or key code as %1;
        // Blank has no marker.
        resourceStrings.put("KeyMapNewIDDialogLabel", "Enter a four digit hexidecimal number as the id for %1");
        resourceStrings.put("PopupWorkspaceCleanHint", "Clean the selected project and projects it depends on");
        // The \" escape stores a double-quote character, so the text reads Missing closing '"'.
        // The closing single quote and the period come after it.
        resourceStrings.put("ErrorMissingQuote", "Missing closing '\"'.");
        resourceStrings.put("ErrorFileNotFound", "File '%1' not found.");
        resourceStrings.put("OWNewProjectResource", "Language Resource");
        // A one-word popup list: ToObjectWindow names PopupObjectStatsToObjectWindow ("&Show in
        // objects window"), which has its own Hint.
        resourceStrings.put("PopupObjectStats", "ToObjectWindow");
        resourceStrings.put("OWNotValidName", "The name specified is not valid");
        resourceStrings.put("TitleOutline", "Outline");
        resourceStrings.put("WorkspaceBrowserOptionsTab", "Browsing");
        resourceStrings.put("MenuFileSaveWorkspaceHint", "Save the current workspace");
        // "control F9" is stored for this key, PopupSourceToolsBreakEnableAtCursorAccelerator and
        // PopupSourceToolsBreakDisableAtCursorAccelerator.
        // PopupSourceToolsBreakEnableAtCursorAlternate pairs enable with disable, so both halves
        // carry the same stroke.
        resourceStrings.put("MenuDebugBreakEnableAtCursorAccelerator", "control F9");
        // Rename errors with no markers: ErrorCantRenameToSameName here. The file-name checks that
        // take the name as %1 are ErrorNoSpaces, ErrorNotId, ErrorNullName and
        // ErrorWrongExtension, the last also taking the expected extension as %2.
        resourceStrings.put("ErrorCantRenameToSameName", "Cannot rename a file to the same name.");
        resourceStrings.put("ResourceBundleError", "Resource bundle is null.");
        resourceStrings.put("PopupBrowserHelpHint", "Show help for the selected class");
        resourceStrings.put("MenuViewLocalsHint", "Local Variables");
        resourceStrings.put("ProfilePercent", "Percent");
        resourceStrings.put("MenuDebugHeapDump", "Heap dump ...");
        resourceStrings.put("NameVoidType", "void");
        resourceStrings.put("REErrorGivenHeaderFileIsWrong", "Given header file is wrong");
        resourceStrings.put("ProjectCheckBoxExcludeFromBuildAll", "Excluded from \"Build All\"");
        // Alternate entry whose value is the key name PopupWorkspaceStopFindInFiles. The primary
        // entry PopupWorkspaceFindInFiles ("&Find in %2 %1 ...") has two markers, while its
        // alternate ("Stop &Find in Files") has none.
        resourceStrings.put("PopupWorkspaceFindInFilesAlternate", "PopupWorkspaceStopFindInFiles");
        resourceStrings.put("PopupBreakpointsDelete", "&Delete");
        // The View menu uses alt plus a digit for eight windows: Processes "alt 1", Output "alt
        // 2", Threads "alt 3", Locals "alt 4", MachineLocals "alt 5", Stack "alt 6", Calls "alt
        // 7", ByteCode "alt 8". Each digit is used once.
        resourceStrings.put("MenuViewThreadsAccelerator", "alt 3");
        resourceStrings.put("TitleSearchingForFile", "Searching for file ...");
        resourceStrings.put("StatusAfterGC", "Garbage collect done");
        // The marker comes first and is followed by a space. With %1 = "//" the text begins "//
        // Warning!". InfoGeneratedFile ("%1 was generated.") is the shorter notice that the output
        // file exists.
        resourceStrings.put("InfoGenerated",
                "%1 Warning! This file has been generated by the BlackBerry Java Development Environment. Do not modify by hand.");
        // One marker inside parentheses at the end. TitleJDWPPort ("port %1") is a separate
        // fragment with its own marker.
        resourceStrings.put("TitleJDWP", "BlackBerry Remote Debug Server (%1)");
        resourceStrings.put("DebugInfoMustBePaused", "Debugger must be running and paused ");
        resourceStrings.put("ButtonKeyMapConvertSymbols", "&Convert Symbols");
        resourceStrings.put("MenuViewMachineLocals", "VM Locals");
        resourceStrings.put("PopupSourceToolsCopy", "C&opy");
        resourceStrings.put("ResourceEditorKeyInvalidError", "Key does not exist in resource header");
        resourceStrings.put("OptionsToolbarBorder", "Toolbar");
        resourceStrings.put("PopupSourceToolsBreakEditAtCursor", "Edi&t Breakpoint at Cursor");
        resourceStrings.put("KeyMapPropertiesDialogTitle", "Key Map Editor Options ");
        // The shortcut editor prompts: ShortCutSelectMenu, ShortCutPressKey and
        // ShortCutNoAccelerator have no markers. ShortCutInUseRemove and ShortCutInUseOverride
        // take the conflicting item's name as %1.
        resourceStrings.put("ShortCutSelectMenu", "Select a menu item or press an existing menu shortcut");
        // IsCheck flag. Six MenuDebugBreak entries carry one: OnStartup, OnAnyNew, OnAnyException,
        // ExtraSettingsOnModuleLoad, BeforeGC and AfterGC. OnException and OnNew, whose labels end
        // in "...", have no IsCheck entry.
        resourceStrings.put("MenuDebugBreakOnStartupIsCheck", "yes");
        resourceStrings.put("OptionsDebugPrintStrings", "Log debug strings to output window");
        resourceStrings.put("QuestionCreateDirectory", "Directory '%1' does not exist.\nDo you want to create it?");
        resourceStrings.put("KeyMapEditorKeyContainsForbiddenError", "The key contains an invalid character");
        resourceStrings.put("CallsClass", "Class");
        // F4 strokes: "F4" is MenuEditNextMessageAccelerator, "shift F4" this PreviousMessage one,
        // and "control F4" MenuWindowCloseAccelerator. "alt F4" belongs to MenuFileExit.
        resourceStrings.put("MenuEditPreviousMessageAccelerator", "shift F4");
        resourceStrings.put("ErrorOperationNotAllowed", "Operation cannot be performed when stopped at this type of breakpoint.");
        resourceStrings.put("KeyMapEditorMissingItemError", "Missing value for key");
        // The marker sits inside single quotes. With %1 = ")" the text reads "Expecting ')'." The
        // parser messages without a token to name are separate entries such as
        // ErrorExpectingInteger.
        resourceStrings.put("ErrorExpecting", "Expecting '%1'.");
        resourceStrings.put("MemStatsRAM", "RAM");
        resourceStrings.put("MenuDebugDown", "&Down");
        resourceStrings.put("PopupBookmarksShowSource", "&Show Source");
        resourceStrings.put("TitleProgress", "Progress ...");
        resourceStrings.put("TitleAddFiles", "Add files");
        resourceStrings.put("VMDebugInterruptRequested", "Execution interrupted by IDE");
        // Signature requests come as three entries with Hints: MenuBuildSigTool,
        // MenuBuildSigToolAll and MenuBuildSigToolSelected. They form the last group of
        // MenuBuildItems.
        resourceStrings.put("MenuBuildSigToolAll", "Request all signatures...");
        // Uses backquotes around the marker and a \n before " ALL". The text is identical to
        // KeyMapEditorPopupConfirmClearVersionAll, but the two are stored separately.
        resourceStrings.put("ResourceEditorPopupConfirmClearVersionAll",
                "Are you sure you want to remove all translation highlighting for\n ALL lines with the key `%1`");
        resourceStrings.put("RCSCheckoutOptionsTab", "Check out");
        resourceStrings.put("MenuViewLocks", "Loc&ks");
        resourceStrings.put("ResourceEditorPopupDelete", "Delete row");
        resourceStrings.put("DebugSourceOptionsTab", "Editors");
        resourceStrings.put("ProfileToolTipPercentSummary", "Percentage of total running time spent in this item");
        // "F12" is stored for this key and for PopupSourceToolsShowInOutlineAccelerator. "shift
        // F12" is shared by PopupBrowserSwitchViewAccelerator and
        // PopupSourceToolsShowInWorkspaceAccelerator.
        resourceStrings.put("PopupBrowserShowDefinitionAccelerator", "F12");
        // F3 strokes in the Edit menu: "F3" Next, "shift F3" Previous, "control F3" Replace (this
        // one) and "control shift F3" FindInFiles.
        resourceStrings.put("MenuEditReplaceAccelerator", "control F3");
        resourceStrings.put("MenuViewCallsAccelerator", "alt 7");
        resourceStrings.put("ProjectVendorLabel", "Vendor:");
        resourceStrings.put("OptionsLoadDebugInfoOnStartup", "Load all class information when starting IDE");
        resourceStrings.put("PopupSourceToolsCopyHint", "Copy selected text to clipboard");
        // Tab and indent settings come as two label/error pairs: OptionsTabSize with
        // ErrorBadTabSize, and OptionsIndentSize with ErrorBadIndentSize.
        resourceStrings.put("OptionsTabSize", "Expand tabs to this many spaces:");
        resourceStrings.put("StatusBottomOfStack", "At bottom of call stack");
        resourceStrings.put("EventLogDebugInfo", "Debug Message");
        // A Hint made of three short sentences. Like all Hint values it is plain text with no
        // markers.
        resourceStrings.put("MenuDebugStopHint", "Stop debugging. Detach from handheld. Terminate simulator.");
        resourceStrings.put("OptionsDebugCloseActiveDebugOpenedSource", "Allow active window to be closed after single stepping");
        // The label says makefile and resources. MenuBuildGenerateHint mentions only "Generate a
        // makefile".
        resourceStrings.put("MenuBuildGenerate", "&Generate Makefile and Resources");
        resourceStrings.put("ButtonBackArrow", "< &Back");
        resourceStrings.put("OWLibraryTitle", "Library");
        resourceStrings.put("ButtonProfileClear", "&Clear");
        resourceStrings.put("ErrorMissingCloseComment", "Missing */.");
        resourceStrings.put("PopupKeyMapPasteRow", "Paste Row");
        resourceStrings.put("ErrorOnCommandLine", "Arguments specified incorrectly ");
        resourceStrings.put("ResourceCmdLineUnknownCmd", "Unknown command <%1> Ignoring.");
        // Build menu word list: 15 words in five groups, with four "-" separators. Each word takes
        // the prefix MenuBuild, so BuildAll gives MenuBuildBuildAll ("Build &All") and
        // Configuration gives MenuBuildConfiguration, which has an IsMenu flag. F7 strokes go to
        // Build "F7", BuildAll "alt F7", StopBuild "shift F7" and ExtraSettingsBuildIgnore
        // "control shift F7".
        resourceStrings.put("MenuBuildItems",
                "Build Configuration BuildAndRun BuildAll BuildSelected BuildAllAndRun - Clean CleanAll CleanSelected - StopBuild Generate ExtraSettingsBuildIgnore - SigTool SigToolAll SigToolSelected");
        // IsMenu flag for MenuDebugAttachDeviceUSB ("&USB ( %1 )"), a label that itself carries a
        // marker inside parentheses.
        resourceStrings.put("MenuDebugAttachDeviceUSBIsMenu", "yes");
        resourceStrings.put("BookmarksName", "Name");
        resourceStrings.put("TitleObjectsProcessObjects", "Processing objects");
        resourceStrings.put("ToolTipProfileBack", "Profile previous method in history");
        resourceStrings.put("OptionsCommunication", "Remote debug link:");
        // Answer pair for OWAddCommentsLabel: OWAddCommentsYes and OWAddCommentsNo are the two
        // choice texts.
        resourceStrings.put("OWAddCommentsYes", "Yes, add comments");
        resourceStrings.put("OWProjectMidletTitleGeneral", "Project Options");
        resourceStrings.put("ErrorInvokeMethodNotSupported", "Method invocation not supported by JVM");
        resourceStrings.put("ErrorStaticFinalClassNotSupported", "Only String constants are supported among static final fields of a class type.");
        resourceStrings.put("TitleFindInFilesDialog", "Find in Files");
        // Three lines in one value. The first holds %1 followed by %2 in angle brackets. The
        // second and third are labelled " 1" and " 2" and hold %3 and %4. The value ends with a
        // newline. With markers a, b, c and d it reads "a<b>", " 1 <c>", " 2 <d>".
        resourceStrings.put("ResourceCmdLineFormatMismatchPattern", "%1<%2>\n 1 <%3>\n 2 <%4>\n");
        resourceStrings.put("PopupVarCollapse", "&Collapse");
        // The marker follows the question mark, then a \n adds the note about the removed row.
        // KeyMapEditorPopupConfirmDeleteColumnAll has the same shape for a column.
        resourceStrings.put("KeyMapEditorPopupConfirmDeleteKeyCodeAll",
                "Are you sure you want to delete all values with this key code from ALL key maps? %1\nWill remove row from editor.");
        resourceStrings.put("OptionsResourceOrigLocale", "Default original language of resources from which translations will be made");
        resourceStrings.put("ErrorBookmarkGone", "Bookmark line has been deleted from the editor");
        // "shift DELETE" is stored for this key and for PopupBreakpointsDeleteAllAccelerator, each
        // the DeleteAll entry of its own popup list.
        resourceStrings.put("PopupWatchDeleteAllAccelerator", "shift DELETE");
        resourceStrings.put("PopupFindUntaggedExpressionHint", "Match a grouped expression");
        resourceStrings.put("MenuProjectNewFile", "&Create New File in Project...");
        resourceStrings.put("ErrorExpectEndExpr", "Expecting end of expression.");
        resourceStrings.put("OWResourceProjectTitle", "Language Resource Wizard");
        resourceStrings.put("OptionsSimulatorDirectory", "Working Directory:");
        resourceStrings.put("OWProjectMidletTitleExample", "Example Options");
        // F11 strokes in the Debug menu: "F11" Into, "shift F11" Out and "control F11"
        // RunToCursor.
        resourceStrings.put("MenuDebugIntoAccelerator", "F11");
        resourceStrings.put("MenuEditRedo", "&Redo");
        resourceStrings.put("OptionsButtonResourceEmpty", "No resource value");
        resourceStrings.put("ResourceEditorContentsTabRoot", "Root");
        resourceStrings.put("OptionsButtonResourceForeground", "foreground");
        // Nearly the same text as ProgressTimeRemaining ("%1 seconds remaining."). The only
        // difference is the final period, which ProgressTimeRemaining has and this one lacks.
        // ProgressTimeUnknown covers the case with no estimate.
        resourceStrings.put("ProgressSecondsRemaining", "%1 seconds remaining");
        resourceStrings.put("PopupResourceDeleteVersion", "Mark translation &incorrect");
        resourceStrings.put("PopupResourceMultipleToSingle", "Convert to &Single Value");
        resourceStrings.put("PopupFindCharNotInRangeHint", "Match any character not in a range");
        resourceStrings.put("MenuProjectSetActiveHint", "Choose which projects are active in the current build configuration");
        resourceStrings.put("ProjectPostBuildLabel", "Post build step:");
        // The address marker sits in single quotes. The remote-attach prompt is
        // QuestionAskRemoteIP.
        resourceStrings.put("ErrorBadIP", "Invalid ip address '%1'.");
        resourceStrings.put("KeyMapEditorNoKeyMapBundleError", "No associated KeyMapBundle!");
        resourceStrings.put("OptionsAutoCompleteClass", "Include class names in word completion list");
        resourceStrings.put("ProjectName", "Project name:");
        resourceStrings.put("MenuDebugAttachHint", "Attach to simulator or handheld ");
        resourceStrings.put("MenuDebugOverHint", "Trace one line stepping over calls");
        resourceStrings.put("PopupResourceProperties", "Properties ");
        // The same sentence as InfoSearchWrapped, plus a \n and "Continue?". OptionsAskSearchWrap
        // is the option label for showing the wrap dialog.
        resourceStrings.put("QuestionSearchWrapped", "Search wrapped around bottom of file.\nContinue?");
        // F1 strokes for help: "F1" Context, "shift F1" API, "alt F1" IDE, "control shift F1" KB.
        // PopupSourceToolsHelpAccelerator uses "control F1".
        resourceStrings.put("MenuHelpKBAccelerator", "control shift F1");
        resourceStrings.put("MenuDebugProcessClearTotalAllocations", "&Clear Total Allocations");
        resourceStrings.put("PopupWorkspaceRCSRevertHint", "Revert changes to the selected file");
        resourceStrings.put("ErrorObjectRootsNotSupported", "The attached VM does not support the \"Root Objects\" filter");
        resourceStrings.put("PopupFindOrHint", "Match the preceding or following pattern");
        resourceStrings.put("EventLogSevereError", "Severe Error");
        resourceStrings.put("PopupSourceToolsCut", "&Cut");
        resourceStrings.put("CheckBoxFindRegexp", "Regular &expression");
        resourceStrings.put("PopupKeyMapPasteAllCells", "Pas&te All");
        resourceStrings.put("QuestionKeyMapConfirmNewSymbolGroup", "Create new symbol group?");
        resourceStrings.put("ResourceEditorContentsTabHeader", "Header");
        resourceStrings.put("ProtectNonPublic", "Use as default for non-public classes");
        resourceStrings.put("MenuDebugBreakDisableAllHint", "Disable all breakpoints");
        resourceStrings.put("ErrorNoCodeAtCursor", "No executable code at the selected line.");
        resourceStrings.put("ButtonResourceValidate", "Validate");
        resourceStrings.put("MenuEditBookmarksAccelerator", "control B");
        resourceStrings.put("MenuDebugBreakAtCursorAccelerator", "F9");
        resourceStrings.put("VMDebugInterruptDumpSamples", "Excecution interrupted to dump samples");
        resourceStrings.put("RdbContentsTitleHeader", "Key");
        resourceStrings.put("MenuEditReplaceHint", "Find and replace a string in the currently selected window");
        resourceStrings.put("PopupKeyMapClearColumnHint", "Remove clear all values in this column");
        // One-word list: Default names MenuDebugAttachDeviceDefault ("First Item"), whose
        // accelerator is "control shift U". MenuDebugAttachDevice has an IsMenu flag.
        resourceStrings.put("MenuDebugAttachDeviceItems", "Default");
        resourceStrings.put("ProjectSourceName", "Source file name:");
        resourceStrings.put("PopupFindIntegerHint", "Match an Integer");
        resourceStrings.put("VarTotalCPU", "Total CPU");
        resourceStrings.put("ShortCutSourceEdit", "Source editor");
        resourceStrings.put("ShortCutSourceDebug", "Source editor while debugging");
        resourceStrings.put("PopupBrowserCopyQualifiedHint", "Copy fully qualified name to clipboard");
        // The \n splits the note about ignored duplicates from the question, and the project name
        // marker is inside quotes. ErrorAllFilesAlreadyInProject covers the case where no file is
        // left to add.
        resourceStrings.put("QuestionProjectAddAnyway", "Duplicate files ignored:\nAdd the following files to '%1'?");
        resourceStrings.put("PopupFindCharInRange", "Character in Range");
        resourceStrings.put("QuestionAddEditorMacro", "Add new macro");
        resourceStrings.put("OWKeyMapProjectPreferredLang", "Enter ISO code for original language");
        // Project state lines all begin with the project name and a colon: InfoProjectActive,
        // InfoProjectDeployed and InfoProjectUnDeployed.
        resourceStrings.put("InfoProjectActive", "%1: active");

        // The three watch labels are put in the order 3, 2, 1. The order of put calls does not
        // matter, since a Hashtable keeps no insertion order.
        resourceStrings.put("WatchWatch3", "watch 3");
        resourceStrings.put("WatchWatch2", "watch 2");
        resourceStrings.put("WatchWatch1", "watch 1");
        // The error text names a file through %1. TitleFatal ("Internal error - Fatal") is the
        // matching dialog title.
        resourceStrings.put("ErrorFatal", "See '%1' for details");

        resourceStrings.put("OptionsPickColor", "Choose a color");
        resourceStrings.put("OptionsColoursForJavaSourceEditor", "Java Source editor colors");
        resourceStrings.put("PopupVarShowAllocationSourceHint", "Show source code at the point that the selected object was allocated");
        resourceStrings.put("EventLogAlwaysLog", "Always Logged");
        resourceStrings.put("ProfilePageFaults", "Page Faults");
        // IsCheck flag for PopupVarExpandArrays. The PopupVar list has three flagged entries (Hex,
        // ExpandArrays and ShowSuper), and each has an IsCheck key.
        resourceStrings.put("PopupVarExpandArraysIsCheck", "yes");
        resourceStrings.put("MenuProjectAddProjectHint", "Add an existing project to the current workspace");
        // Breakpoint window and F9: "alt F9" opens it here, while "F9" and "control F9" belong to
        // the cursor breakpoint entries and "shift F9" to Restart.
        resourceStrings.put("MenuViewBreakpointsAccelerator", "alt F9");
        resourceStrings.put("PopupVarShowSuper", "Show su&perclass fields");
        resourceStrings.put("PopupOutputToggleTimestamps", "&Toggle Timestamps");
        resourceStrings.put("ProfileSummary", "Summary");
        resourceStrings.put("InfoBuildStopped", "Build stopped.");
        resourceStrings.put("KeyMapEditorSymbolsConversionCompleteInfo", "Symbols conversion successful!");
        resourceStrings.put("ResourceEditorNoResourceBundleError", "No associated ResourceBundle!");
        resourceStrings.put("PopupKeyMapDeleteCellHint", "Remove entry from key map");
        resourceStrings.put("ResourceContentsTitleDate", "Date");
        resourceStrings.put("OptionsDebugIgnoreDuplicateClass", "Ignore duplicate classes");
        resourceStrings.put("OptionsDebugIgnoreBadDebugInfo", "Ignore bad debug information");
        resourceStrings.put("ProfileUserCount", "User Counting");
        resourceStrings.put("OutputBuildFilteredNotification", "(Output is filtered)");
        resourceStrings.put("ButtonCompare", "&Compare to Snapshot");
        resourceStrings.put("PopupWorkspacePackageClassProtectionHint", "Sets the package and class protections for the currently selected project");
        resourceStrings.put("CheckBoxDontAskAgain", "Don't ask this question again");
        resourceStrings.put("TitleRemoteControl", "Remote control");
        // GoIgnore carries the ExtraSettings infix inside its key. Its accelerator "control shift
        // F5" belongs to the F5 group described at MenuDebugGoAccelerator.
        resourceStrings.put("MenuDebugExtraSettingsGoIgnore", "Go Ignoring D&ependencies");
        resourceStrings.put("ResourceContentsTitleVersion", "Version hash");
        resourceStrings.put("MenuDebugProcessClearHighWaterHint", "Clear the heap high water statistics in the Processes window");
        resourceStrings.put("ButtonCSVSave", "&Save");
        resourceStrings.put("KeyMapPackageLabel", "KeyMap package must match directory structure");
        resourceStrings.put("ErrorContainsNoClasses", "That file contains no classes.");
        resourceStrings.put("ResourceContentsTitleLocale", "Locale");
        resourceStrings.put("GeneralPropertiesPackageLabel", "Resource package (ex. com.myco.foo)");
        // Two markers: the object in the parentheses and a text after the colon.
        // InterlacedSyncObject, InterlacedSyncForbidden and the heading entries make up the rest
        // of the interlaced-synchronization report texts.
        resourceStrings.put("InterlacedSyncOn", "synchronized( %1 ): %2");
        resourceStrings.put("MenuBuildConfigurationEdit", "&Edit");
        resourceStrings.put("InfoHeapDumpWritingObjects", "Writing Class Instances");
        resourceStrings.put("MenuEditUndo", "&Undo");
        resourceStrings.put("WorkspaceProperties", "Workspace Properties");
        // The top-level list. Each of its eight words with the prefix Menu is a label key (File
        // gives MenuFile, "&File"), and each with the suffix Items is a word list. Resolving goes
        // two levels deep: Menu gives Debug, MenuDebugItems gives Go, and MenuDebugGo gives "&Go",
        // with MenuDebugGoAccelerator "F5" and MenuDebugGoHint beside it.
        resourceStrings.put("Menu", "File Edit Build Project Debug View Window Help");
        resourceStrings.put("PopupResourceDeleteRowHint", "Remove entry from resource");
        resourceStrings.put("MenuDebugRunToCursorAccelerator", "control F11");
        resourceStrings.put("MenuFileCloseHint", "Close the current editor");
        resourceStrings.put("WorkspaceSearchHint", "Enter a fully qualified package or class name to find");
        resourceStrings.put("PopupObjectsShowReferenceStatic", "Static");
        resourceStrings.put("RdbContentsTitleValues", "Value");
        // A marker and an ampersand in one label. With %1 = "IOException" the text reads "Break
        // when IOException &thrown". PopupBrowserBreakOnNew has the same mix inside quotes.
        resourceStrings.put("PopupBrowserBreakOnException", "Break when %1 &thrown");
        resourceStrings.put("QuestionUpdateAllVersionHashes", "This will mark all lines as being translated. \nAre you sure?");
        resourceStrings.put("ProjectOptionsQuiet", "Output messages about what the compiler is doing");
        // Confirmation that goes with the option text OptionsDebugEnableEdit. The \n separates the
        // warning from "Continue anyway?".
        resourceStrings.put("QuestionDebugEnableEdit",
                "Adding or deleting lines from source code while debugging will cause the current line indicator to behave incorrectly.\nContinue anyway?");
        resourceStrings.put("ButtonNextArrow", "&Next >");
        resourceStrings.put("ObjectsLocationPersistent", "Persistent");
        resourceStrings.put("ErrorInBreakResumeCondition", "Error in breakpoint resume condition:");
        // Same text as TitleProjectProperties ("%1 Properties"), but kept under a different key.
        // FileProperties ("File Properties") is a separate, marker-free title.
        resourceStrings.put("TitleFileProperties", "%1 Properties");
        resourceStrings.put("ProcessStatsPointForDetail", "Point mouse at graph for details");
        // Popup labels that put the selected item's name into %1: this one, PopupWorkspaceBuild,
        // PopupWorkspaceClean, PopupWorkspaceSetActive, PopupWorkspaceSetInactive and
        // PopupWorkspaceRename. PopupWorkspaceDependencies puts the marker first.
        resourceStrings.put("PopupWorkspaceRemove", "R&emove %1");
        resourceStrings.put("ProjectOptionsAliasLabel", "Alias list (';' separated):");
        resourceStrings.put("MenuDebugBreakOnStartup", "On &startup");
        resourceStrings.put("CheckBoxFindLookInSubfolders", "Look in &subfolders");
        // The id goes in %1. KeyMapNewColumnIDAlreadyExists, KeyMapNewRowIDAlreadyExists and
        // KeyMapChangeRowIDAlreadyExists report a duplicate id in the same way.
        resourceStrings.put("KeyMapNewIDDialogInvalidIDFormat", "The id %1 was improperly formatted.");
        resourceStrings.put("MenuEditPasteHint", "");
        resourceStrings.put("FileCheckBoxIsGenerated", "File is generated");
        resourceStrings.put("ConfigJavadocFieldTextDescription", "Additional text for fields:");
        resourceStrings.put("MenuFileNewWorkspaceHint", "Create a new workspace");
        resourceStrings.put("ProjectOptionsNoMain", "No warning for no exported static routine: .main(String[])");
        resourceStrings.put("PopupWorkspaceSetActiveHint", "Activate the selected project (build by default)");
        resourceStrings.put("PopupObjectsShowReferencesToRecursiveHint", "Show a list of direct and indirect references to the selected object");
        resourceStrings.put("MenuFileSaveAs", "Save F&ile As...");
        resourceStrings.put("InfoBuildCopy", "copy %1 %2");
        // The number 10 is fixed text inside the label, not a marker. The table has no entry that
        // supplies it.
        resourceStrings.put("OptionsCheckLoadOnlyRecentFiles", "Only open the 10 most recent source files on startup");
        resourceStrings.put("TitleResourceEditor", "Resource Editor - '%1' %2");
        resourceStrings.put("InfoProjectUnDeployed", "%1: undeployed");
        resourceStrings.put("ErrorJNILibraryNotPresent", "Cannot find RIMIDEWin32Util.dll. This is a required component of the IDE.");
        resourceStrings.put("ProjectCheckBoxAddOn", "Add-On application ( obeys app control )");
        resourceStrings.put("ResourceCmdLineMessageFormatAposHint", "Change ' to ''");
        // Build-and-run strokes: "alt F5" for MenuBuildBuildAndRun and "alt shift F5" for this
        // BuildAllAndRun. Both are alt combinations on the same F5 key used by the Debug menu.
        resourceStrings.put("MenuBuildBuildAllAndRunAccelerator", "alt shift F5");
        resourceStrings.put("QuestionRemoveOriginalLocale",
                "Removing '%1' as the default native language will affect the versioning highlighting in the\n resource editor. Are you sure you want to do this?");
        resourceStrings.put("PopupFindZeroOrOne", "0 or 1 Match");
        // The marker holds the match limit. InfoFindInFilesStart, InfoFindInFilesDone and
        // InfoFindInFilesStopped are the other find-in-files notices.
        resourceStrings.put("InfoFindInFilesTooManyMatches", "More than %1 matches found.  Find aborted.  Try refining your search string.");
        resourceStrings.put("ResourceCompilerExceptionInvalidArg", "Resource Compiler Exception: Invalid argument");
        resourceStrings.put("MenuFileCloseWorkspaceHint", "Close the current workspace");
        resourceStrings.put("MenuEdit", "&Edit");
        resourceStrings.put("OWWhatKindOfMidletQuestion", "What kind of midlet would you like to create?");
        resourceStrings.put("TitleFatal", "Internal error - Fatal");
        resourceStrings.put("ErrorMidletNoClass", "No MIDlet class specified.");
        resourceStrings.put("MenuEditStopFindInFiles", "Stop F&ind in Files");
        resourceStrings.put("PopupFindWordHint", "Match an alphanumeric or underscore character");
        // A file name suffix with a leading dot rather than a sentence.
        // ResourceCmdLineReconcileSavedAs ("Results saved as: ") ends in a space so that text
        // added after it stays separated.
        resourceStrings.put("ResourceCmdLineReconcileExt", ".reconciled");
        resourceStrings.put("ByteCodeAddress", "Address");
        resourceStrings.put("TitleOutput", "Output");
        resourceStrings.put("BrowseMethods", "methods");
        resourceStrings.put("MenuHelpIDEAccelerator", "alt F1");
        resourceStrings.put("TitleByteCode", "VM Byte Code");
        resourceStrings.put("KeyMapNewIDDialogBlank", "An ID cannot be blank.");
        resourceStrings.put("KeyMapChangeRowDialogLabel", "Enter new key code name for row %1");
        resourceStrings.put("MenuViewStatics", "&Static data");
        resourceStrings.put("QuestionAddOutputFilterSet", "Add new set of output filters");
        resourceStrings.put("InfoFindInFilesDone", "Find in files complete. %1 occurrences.");
        resourceStrings.put("PopupVarHexHint", "Display values in hex");
        resourceStrings.put("ProjectOptionsBuild", "Build");
        resourceStrings.put("PopupObjectsShowReferencesToNextLayer", "Show References To This Object List");
        resourceStrings.put("ByteCodeInstruction", "Instruction");
        resourceStrings.put("ButtonBreakOnClearAll", "C&lear all");
        resourceStrings.put("BreakpointsLine", "Line");
        // Starts with two spaces, like ResourceCmdLineHotkeyEmpty and
        // ResourceCmdLineHotkeyConflicts. This keeps hotkey report lines indented under their
        // heading.
        resourceStrings.put("ResourceCmdLineAllHotKeys", "  All hotkeys: ");
        resourceStrings.put("OWProjectTitle", "Project Wizard");
        resourceStrings.put("ErrorBadTabSize", "Invalid tab size specified");
        resourceStrings.put("PopupBreakpointsOnException", "&When exceptions are thrown...");
        // Two markers, old and new name. ErrorDuplicateClass reports the same clash with five
        // markers: the class, then two places each given as a name and a parenthesized detail.
        resourceStrings.put("ErrorClassRenamed", "Duplicate class %1 renamed to %2.");
        resourceStrings.put("ErrorDuplicateClass", "Duplicate class %1 in %2 (%3) and in %4 (%5).");
        resourceStrings.put("MenuFileRecent", "R&ecent Files");
        resourceStrings.put("ObjectsReferencesFrom", "%1 objects referenced from %2.");
        resourceStrings.put("PopupReplaceTagged8Hint", "Replace with the text matched by the eighth tagged expression");
        resourceStrings.put("MenuBuildBuildAndRun", "Build an&d Run");
        resourceStrings.put("ErrorNoWorkSpace", "A workspace must be specified if -makefile switch is used.");
        resourceStrings.put("PopupWorkspaceRCSAddFile", "Add %1 to so&urce control");
        resourceStrings.put("MenuDebugContinue", "Contin&ue");
        resourceStrings.put("ShortCutResourceEdit", "Resource Editor");
        resourceStrings.put("MenuFileExtraSettingsOpenAccelerator", "control J");
        resourceStrings.put("ProfileClock", "Clock speed (MHz)");
        resourceStrings.put("PopupSourceToolsExtraSettingsShowByteCode", "Show b&yte-code");
        resourceStrings.put("PopupObjectsShowReferencesFrom", "Show References Fr&om %1");
        resourceStrings.put("MenuBuildBuildAndRunAccelerator", "alt F5");
        // Debug menu word list: 23 words in four groups, with three "-" separators. Break, Attach
        // and Process each have an IsMenu flag and their own Items list. MenuDebugGetDebugInfo and
        // its Hint are keys here but are not named in this list.
        resourceStrings.put("MenuDebugItems",
                "Go Stop Restart Continue Break BreakNow Attach - Over Into Out RunToCursor - Up Down Home SetNext - GC Process ExtraSettingsGoIgnore ExtraSettingsLaunchSimulator ExtraSettingsDebugFilesystem ExtraSettingsBork ExtraSettingsDebugStateDump HeapDump");
        resourceStrings.put("MenuDebugExtraSettingsGoIgnoreAccelerator", "control shift F5");
        resourceStrings.put("ErrorNoMatchingDevice", "No bundle information found for %1.");
        resourceStrings.put("MenuDebugAttachExtraSettingsRemoteHint", "Attach to a remote device");
        resourceStrings.put("MenuDebugOverAccelerator", "F10");
        resourceStrings.put("TitleReadOnlyIndicator", "[read-only]");
        // Port errors: this one quotes the entered text. ErrorCannotOpenJDWPPort quotes the port
        // and asks for another, and TitleJDWPPortNotOpen is a dialog title with no marker.
        resourceStrings.put("ErrorJDWPBadPort", "Invalid port specified '%1'.");
        // A key name that contains an underscore. Each accelerator value holds modifiers and key
        // name separated only by single spaces.
        resourceStrings.put("PopupSourceToolsMatchBraceAccelerator", "control CLOSE_BRACKET");
        resourceStrings.put("MenuHelpIDEHint", "Show IDE help");
        resourceStrings.put("MenuFileCloseWorkspace", "Close Wor&kspace");
        resourceStrings.put("ResourceEditorKeyContainsReservedError", "The key cannot be a reserved word");
        resourceStrings.put("ProjectOptionsOnLoadLabel", "Run command immediately after project loads:");
        resourceStrings.put("InterlacedSyncForbidden", "Attempt to synchronize on forbidden object %1");
        resourceStrings.put("MenuFileNewHint", "Create a new file");
        resourceStrings.put("ObjectsSnapshotTip", "Take a snapshot of the current set of objects");
        // One of three open-as-text notices. InformationKeyMapEditorOpenAsText states a fact,
        // while QuestionKeyMapEditorOpenAsText and QuestionResourceEditorOpenAsText ask.
        resourceStrings.put("InformationKeyMapEditorOpenAsText",
                "This key map header file does not have an associated resource file.\nOpening file in a text editor.");
        resourceStrings.put("ButtonShortCutOK", "&OK");
        resourceStrings.put("MenuEditAddBookmark", "&Add Bookmark");
        resourceStrings.put("PopupResourceCopy", "C&opy");
        resourceStrings.put("ButtonDefaults", "Simulator Defaults");
        resourceStrings.put("OptionsButtonComment", "comment");
        resourceStrings.put("WorkspaceLoading", "Loading class information...");
        resourceStrings.put("PopupReplaceTagged5Hint", "Replace with the text matched by the fifth tagged expression");
        resourceStrings.put("ButtonSave", "&Save");
        resourceStrings.put("ProjectALXNothingToGenerate", "An ALX file can't be generated for the selected object");
        resourceStrings.put("ErrorMethodNoLValue", "Cannot assign to method");
        resourceStrings.put("ButtonReplaceAll", "Replace &All");
        resourceStrings.put("ToolTipProfileForward", "Profile next method in history");
        resourceStrings.put("PopupWorkspaceWordFile", "File");
        // A single-line question with no markers. Its keyword "reloaded" matches the "(requires
        // workspace reload)" notes in option labels.
        resourceStrings.put("QuestionSimulatorChangeRequiresWorkspaceReload",
                "The workspace must be reloaded when changing simulator packages. Do you want to save and reload your workspace now?");
        resourceStrings.put("PopupSourceToolsHelpHint", "Show help for a class, field or method");
        resourceStrings.put("ObjectsLocationAll", "All");
        resourceStrings.put("MenuDebugGCHint", "Cause the VM to perform Garbage Collection");
        resourceStrings.put("ButtonFontDefault", "Return to System Default");
        resourceStrings.put("OptionsButtonBytecode", "bytecode");
        resourceStrings.put("ErrorCantSave", "Unable to save file '%1'.");
        // Build check lines share the form "%1: needs building (...)": InfoFileNewer,
        // InfoFileNotFound, InfoProjectChanged, InfoDependantNewer and InfoDependantNeedsBuild.
        // InfoDoesntNeedBuild gives the negative case with the same "%1: " start.
        resourceStrings.put("InfoFileNewer", "%1: needs building ('%2' is newer)");
        // Converts in the other direction from ResourceEditorPopupConfirmSingleToMultiple. Both
        // quote the key as %1, and this one has two \n breaks before the final question.
        resourceStrings.put("ResourceEditorPopupConfirmMultipleToSingle",
                "This will convert multiple values to a single string for the key '%1' in all resources. \nSome data will be altered if you choose to return to multiple values again.\n Are you sure?");
        resourceStrings.put("BookmarksFileLabel", "File: %1");
        resourceStrings.put("WorkspaceImplicitRules", "Build Rules");
        // Hint for PopupResourceDeleteVersion ("Mark translation &incorrect").
        // PopupResourceUpdateVersion is the opposite action, with its own Hint.
        resourceStrings.put("PopupResourceDeleteVersionHint", "Set version to zero");
        resourceStrings.put("ProcessUnnamed", "Process %1");
        resourceStrings.put("KeyMapFindAllInUse", "All resources in %1 are in use.");
        // Save strokes: "control S" for MenuFileSave and "control shift S" for this SaveAs.
        // MenuFileSaveAll has no accelerator entry.
        resourceStrings.put("MenuFileSaveAsAccelerator", "control shift S");
        resourceStrings.put("PopupVarShowAllocationSource", "Show where %1 a&llocated");
        // A validation message with no markers. The allowed characters are stated only in the
        // text.
        resourceStrings.put("InvalidPackageName", "KeyMap package name can only contains letters, digits, or '.'");
        resourceStrings.put("PopupReplaceTagged2Hint", "Replace with the text matched by the second tagged expression");
        resourceStrings.put("OptionsButtonBackground", "background");
        resourceStrings.put("StaticsVarName", "Static data");
        resourceStrings.put("MenuProjectGenerateALX", "Generate AL&X file");
        resourceStrings.put("WorkspaceDefines", "Preprocessor defines");
        // Reached by name through PopupWorkspaceSetActiveAlternate. Both entries carry "control T"
        // as accelerator and both have Hints.
        resourceStrings.put("PopupWorkspaceSetInactive", "De&activate %1");
        resourceStrings.put("MenuEditCut", "Cu&t");
        resourceStrings.put("EventLogWarning", "Warning");
        resourceStrings.put("ProjectCheckBoxExported", "Mark for export (can be imported by other workspaces)");
        resourceStrings.put("WorkspaceDependenciesCompressResources", "Compress resources if significant space gain");
        resourceStrings.put("OWExampleMidletProject", "Hello world Midlet project");
        resourceStrings.put("OWEmptyMidletProject", "Empty Midlet project");
        resourceStrings.put("ButtonGoto", "&Goto");
        resourceStrings.put("MenuViewStackHint", "Java Virtual Machine's Stack");
        resourceStrings.put("MenuDebugProcess", "Process");
        resourceStrings.put("TitleProtect", "Package and Class Protection");
        resourceStrings.put("AlterResourceKeyLabel", "Key:");
        resourceStrings.put("PopupFindWord", "Word character");
        resourceStrings.put("ProjectTitleResourceCheckBox", "Title Resource Available");
        resourceStrings.put("PopupSourceToolsBreakEditAtCursorHint", "Edit breakpoint at the selected line");
        resourceStrings.put("MenuBuildCleanSelectedHint", "Clean the selected project and projects it depends on");
        resourceStrings.put("ErrorNoProjectSelected", "No project is selected.");
        resourceStrings.put("KeyMapPropertiesName", "Key Map Properties name");
        // Profile time columns: ProfileTime and ProfileTimeWithNative differ only in the
        // "including native methods" part. Both state the unit, cpu clock ticks.
        resourceStrings.put("ProfileTime", "Time (cpu clock ticks)");
        resourceStrings.put("MenuBuildBuildAll", "Build &All");
        resourceStrings.put("ProjectCheckBoxNoRuntime", "Omit default runtime libraries");
        resourceStrings.put("VarThreadOwnsObject", "[ owns lock for %1 ]");
        resourceStrings.put("ObjectsUnknown", "Unknown");
        resourceStrings.put("AlterResourceValueLabel", "Value:");
        resourceStrings.put("ProfileSource", "Source");
        resourceStrings.put("GeneralPropertiesPanel", "Panel help ID");
        resourceStrings.put("ProfileGCRam", "RAM");
        resourceStrings.put("ButtonProtectClearAll", "Clear &All");
        resourceStrings.put("OptionsCheckPromptOnTooManyFiles", "Prompt if too many open files found on startup");
        resourceStrings.put("MenuViewEventLog", "Eve&nt Log");
        resourceStrings.put("PopupFindAnyChar", "Any Character");
        resourceStrings.put("MenuFileEraseFilesystem", "Erase &file system");
        resourceStrings.put("EditTabsOptionsTab", "Tabs");
        resourceStrings.put("VarThreadRunning", "running");
        // Key map popup list: 14 words in six groups, with five "-" separators. CopyValue gives
        // PopupKeyMapCopyValue ("C&opy"). PopupKeyMapKeyMapLineDoesNotExistMsg shares the prefix
        // but is a message, not a list word.
        resourceStrings.put("PopupKeyMap",
                "CopyValue PasteValue - CopyRow PasteRow - CopyCol PasteCol - CopyAllCells PasteAllCells - DeleteCell ClearRow ClearColumn - DeleteRowFromAll DeleteCellFromAll DeleteColumnFromAll");
        resourceStrings.put("PopupSourceToolsPasteHint", "Paste from clipboard");
        resourceStrings.put("GeneralPropertiesName", "General Properties name");
        resourceStrings.put("AlterResourcePanel", "Panel help ID");
        resourceStrings.put("OptionsRemote", "Remote Device");
        resourceStrings.put("ShortCutPopupTab", "Popup Menus");
        resourceStrings.put("ProjectOptionsResources", "Resources");
        resourceStrings.put("MenuEditCopy", "&Copy");
        resourceStrings.put("MenuDebugBreakAfterGC", "&After garbage collection");
        resourceStrings.put("PopupBreakpointsDeleteAll", "Delete &All");
        resourceStrings.put("InfoHeapDumpCollectingStatics", "Collecting Static Data");
        resourceStrings.put("ButtonCheckAll", "C&heck all");
        resourceStrings.put("MenuDebugExtraSettingsDebugFilesystemHint", "Given a filesystem, launch the appropriate simulator and debug it");
        resourceStrings.put("ResourceCmdLineMessageFormatAposError", "Format mismatch: must escape apostrophe.");
        // The empty-hotkey line quotes the key in angle brackets. It starts with two spaces to
        // match the other hotkey report lines.
        resourceStrings.put("ResourceCmdLineHotkeyEmpty", "  <%1> is empty");
        resourceStrings.put("ProcessRoot", "Root process");
        resourceStrings.put("TitleBreakConditionDialog", "Break when condition is true");
        // The four find-in-files output titles are put in the order 4, 3, then 2 and 1, with
        // another entry between them. Hashtable order makes this irrelevant.
        resourceStrings.put("OutputFindInFiles4", "Find in files 4");
        resourceStrings.put("MachineLocalsLocal", "VM Local");
        resourceStrings.put("OutputFindInFiles3", "Find in files 3");
        resourceStrings.put("OutputFindInFiles2", "Find in files 2");
        resourceStrings.put("CheckBoxCreateResourceAccessFile", "Generate .java file to manage accessing resources");
        resourceStrings.put("OutputFindInFiles1", "Find in files 1");
        resourceStrings.put("ButtonNewProfile", "New");
        resourceStrings.put("TitleOpenFile", "Open file");
        resourceStrings.put("ButtonProfileNative", "&Native");
        resourceStrings.put("TitleAddAlxFile", "Add alx as import");
        resourceStrings.put("MenuProjectNewFileHint", "Create a new file in the currently selected project");
        resourceStrings.put("ProjectRolloverIconFilesLabel", "Focus Icon files");
        resourceStrings.put("KeyMapEditorCannotOpenMsg",
                "The Key Map Editor cannot open the file without a ACME key map header (.rrh) file. \n Would you like to load the corresponding rrh file?");
        resourceStrings.put("PopupFindWhiteSpaceHint", "Match a white space character");
        resourceStrings.put("ThreadsVarName", "Thread");
        resourceStrings.put("EditorDialogReplaceItWithThis", "Replace it with:");
        // "control F9" again, for the enable entry whose Alternate is
        // PopupSourceToolsBreakDisableAtCursor. PopupSourceToolsBreakDisableAtCursorAccelerator
        // holds the same stroke.
        resourceStrings.put("PopupSourceToolsBreakEnableAtCursorAccelerator", "control F9");
        resourceStrings.put("ErrorNumberTooBigForLong", "Long too large: %1");
        resourceStrings.put("MenuWindowClose", "C&lose");
        resourceStrings.put("WorkspaceDependenciesInWorkspace", "Store project dependencies in workspace file");
        resourceStrings.put("VarThreadDead", "dead");
        // Source editor popup list: 26 words in eight groups, with seven "-" separators.
        // BreakAtCursor, BreakEnableAtCursor and BookmarkAtCursorSet have Alternate keys. Those
        // name BreakClearAtCursor, BreakDisableAtCursor and BookmarkAtCursorRemove, which are not
        // in this list.
        resourceStrings.put("PopupSourceTools",
                "BreakAtCursor BreakEnableAtCursor BreakEditAtCursor - MatchBrace BookmarkAtCursorSet - ShowDefinition ShowDefinitionOfClass ShowInOutline ShowInWorkspace Help CopyAsImport - Cut Copy Paste - InsertIntoProject RCSCheckOut RCSRevert RCSAddFile - StringToLong ExtraSettingsMakeEvlCode AutoComplete - Home Watch ToCursor SetNext - ExtraSettingsShowByteCode");
        resourceStrings.put("ProfileNoMethod", "No method");
        resourceStrings.put("ProjectCheckBoxAlwaysBuild", "Always make project active");
        resourceStrings.put("SimulatorDropDownName", "Drop down of simulator profiles available");
        resourceStrings.put("TitleCreateSource", "Create new source file in %1");
        resourceStrings.put("OWMustStartWithUpperCaseMsg", "File name must start with an upper case character");
        resourceStrings.put("ProjectType", "Project type:");
        resourceStrings.put("OptionsBeepWhenBuildDone", "Sound tone when build complete");
        // A file marker, then \n and the question. QuestionRCSFailedForceReadWrite asks the same
        // thing after a failed check out.
        resourceStrings.put("QuestionForceReadWrite", "%1 is read-only.\nDo you want to mark it read-write?");
        resourceStrings.put("MachineLocalsValue", "Value");
        resourceStrings.put("MenuViewWatchHint", "A window that allows you to evaluate Java expressions");
        resourceStrings.put("PopupBreakpointsOnAnyException", "When any e&xception is thrown");
        resourceStrings.put("PopupWorkspaceCollapseAllHint", "Collapse all expanded nodes in the tree");
        resourceStrings.put("TitleProjectChooseActive", "Active projects");
        // Attach submenu list: Simulator, Device and ExtraSettingsRemote name
        // MenuDebugAttachSimulator, MenuDebugAttachDevice and MenuDebugAttachExtraSettingsRemote.
        // Their strokes are "control shift 0", none here for Device (its Default entry has
        // "control shift U"), and "control shift r".
        resourceStrings.put("MenuDebugAttachItems", "Simulator Device ExtraSettingsRemote");
        resourceStrings.put("ErrorExprIsComment", "");
        resourceStrings.put("ProjectOptionsApplication", "Application");
        resourceStrings.put("OptionsFontsBorder", "Fonts");
        // Label for the tier choice. The choices themselves are ProjectStartupTier0 through
        // ProjectStartupTier7, eight keys made of this key plus a digit. Only 0 and 7 carry a
        // parenthetical.
        resourceStrings.put("ProjectStartupTier", "Startup Tier:");
        resourceStrings.put("ErrorProjectNotFound", "Unable to load project file '%1'.");
        resourceStrings.put("OptionsJDWPPort", "JDWP port:");
        resourceStrings.put("PopupSourceToolsWatchHint", "Add the selected item to the Watches window");
        resourceStrings.put("ShortCutKeyMapEdit", "Key Map Editor");
        resourceStrings.put("MenuEditCopyHint", "");
        resourceStrings.put("ProjectOptionsVarSuppressLabel", "Suppress unused variable warnings from:");
        resourceStrings.put("TitleOutputFilter", "Output filters");
        resourceStrings.put("PopupWorkspaceBuildHint", "Build the selected project and projects it depends on");
        resourceStrings.put("FindLabelInFolder", "In folder: ");
        resourceStrings.put("ErrorCannotOpenJDWPPort", "Cannot open port '%1'. Please choose another port.");
        resourceStrings.put("ButtonClose", "&Close");
        resourceStrings.put("TitleProfileOptions", "Profile Options");
        resourceStrings.put("LocalsLocals", "locals");
        resourceStrings.put("DebugOtherOptionsTab", "Other");
        resourceStrings.put("MenuDebugBreakOnNew", "W&hen objects are created...");
        resourceStrings.put("OptionsButtonResourceBackground", "background");
        resourceStrings.put("TitleDumpingHeap", "Dumping heap");
        resourceStrings.put("PopupObjectsShowReferenceCode", "Code");
        resourceStrings.put("ButtonStop", "&Stop");
        resourceStrings.put("TurnResourceEditorOnTxt", "Turn on resource editor (in progress)");
        // Objects popup list: six words in two groups. Each prefixed word also has a Hint key.
        // ShowReferencesTo, ShowReferencesToRecursive, ShowReferencesFrom, ShowCodeOrStatic and
        // ShowReferencePath carry %1 in their labels, while ShowReferencesToNextLayer has none.
        resourceStrings.put("PopupObjects",
                "ShowReferencesTo ShowReferencesToNextLayer ShowReferencesToRecursive ShowReferencesFrom - ShowCodeOrStatic ShowReferencePath");
        resourceStrings.put("ButtonStart", "St&art");
        resourceStrings.put("ToolTipProfileSaveXml", "Save detailed results to an XML file");
        resourceStrings.put("TitleWindowDump", "Print window to file");
        resourceStrings.put("ObjectsShowAllTip", "Show all objects");
        resourceStrings.put("MenuDebugOutHint", "Run until current method returns");
        resourceStrings.put("PopupFindNumber", "Number");
        resourceStrings.put("PopupSourceToolsShowInWorkspace", "Show in Packa&ges");
        resourceStrings.put("KeyMapChangeRowDialogAlreadyExists", "The key code %1 already exists in this group.");
        resourceStrings.put("ObjectsCompareTip", "Compare the current set of objects with a previous snapshot");
        resourceStrings.put("EditAutoCompleteOptionsTab", "Auto-complete");
        resourceStrings.put("PopupFindQuotedStringHint", "Match a Quoted String");
        resourceStrings.put("OptionsDebugDontPromptForMissingDebugInfo", "Don't prompt for missing debug files");
        // The value is a string literal, so the slash-star characters inside it are plain text and
        // do not start a Java comment. ObjectsReferencePathEnd closes the pair in the same way.
        resourceStrings.put("ObjectsReferencePathStart", "/* ... Path start ... */");
        resourceStrings.put("ColorOtherOptionsTab", "Other windows");
        resourceStrings.put("InfoBuildSkipCopy", "skip copy %1 to %2");
        resourceStrings.put("PopupKeyMapCopyRow", "Copy Row");
        resourceStrings.put("ResourcePackageAddTitle", "Add resource header (.rrh) file");
        resourceStrings.put("ButtonProtectAllClasses", "All Cla&sses");
        resourceStrings.put("ErrorDeviceNoHotSwap", "Device does not support hot swap.");
        resourceStrings.put("ProfileSizeOfMovesToRAM", "Size of objects moved to RAM");
        resourceStrings.put("PopupSourceToolsInsertIntoProject", "&Insert into project");
        // Project menu list: nine words in five groups. Dependencies carries "control D", the same
        // stroke as PopupWorkspaceDependenciesAccelerator.
        resourceStrings.put("MenuProjectItems",
                "SetActive Dependencies - NewFile AddFile - NewProject AddProject - PackageClassProtection GenerateALX - ExtraSettingsDeployActiveProjectsToDevice");
        resourceStrings.put("BookmarkBookmarks", "Bookmarks");
        resourceStrings.put("PopupSourceToolsBreakAtCursorAccelerator", "F9");
        resourceStrings.put("OptionsAskSearchWrap", "Display dialog when search wraps");
        resourceStrings.put("OptionsIgnoreInterProjectDependencies", "Ignore inter-project dependencies");
        resourceStrings.put("PopupFindUntaggedExpression", "Untagged Expression");
        resourceStrings.put("StatusDangerousWait", "Dangerous Wait");
        resourceStrings.put("InfoProjectChanged", "%1: needs building (project file %2 has changed)");
        // Two \n breaks split three sentences. QuestionProjectModified is the shorter form for
        // files changed only outside the program.
        resourceStrings.put("QuestionProjectModifiedAndDirty",
                "The following files have been modified outside the development environment.\nThey have also been modified by the development environment.\nDo you want to reload the workspace and discard changes?");
        // "control E" belongs to ShowDefinitionOfClass, while ShowDefinition uses "control D". The
        // two labels differ in the letter after the ampersand ("&definition" versus
        // "de&finition").
        resourceStrings.put("PopupSourceToolsShowDefinitionOfClassAccelerator", "control E");
        resourceStrings.put("ErrorEventLogUpdateStopped", "Event log update cancelled.");
        resourceStrings.put("PopupSourceToolsHelpAccelerator", "control F1");
        resourceStrings.put("ObjectStatsSize", "Total size");
        resourceStrings.put("ObjectsGCTip", "Cause VM to do a garbage collection");
        resourceStrings.put("VMDebugInterruptInterlacedSync", "Interlaced synchronization detected");
        resourceStrings.put("ErrorCantRemoveEntry", "Cannot remove '%1': entry point '%2' depends on it.");
        resourceStrings.put("PopupWorkspaceDependenciesAccelerator", "control D");
        resourceStrings.put("TitleInsertFileIntoProject", "Add '%1' to project");
        resourceStrings.put("ObjectsArrayPiece", "Array-piece");
        resourceStrings.put("MenuDebugGetDebugInfo", "Get debug info");
        resourceStrings.put("PopupFindEndOfLine", "End of Line");
        resourceStrings.put("OptionsRIMBorder", "ACME");
        // The \" escapes put double quotes around the option name inside the text.
        resourceStrings.put("ErrorNoOrMultipleDevices",
                "Exactly one handheld must be attached in order to use the \"-symbol_server device\" option.");
        resourceStrings.put("MenuFileEraseSDCard", "Erase &removable memory");
        resourceStrings.put("PopupSourceToolsInsertIntoProjectHint", "Insert file into project");
        resourceStrings.put("PopupSourceToolsAutoComplete", "Auto compl&ete");
        resourceStrings.put("PopupWorkspaceClean", "&Clean %1");
        // Backquotes frame the marker, and the \n splits the warning from the question.
        // QuestionRemoveOriginalLocale quotes its marker with single quotes instead.
        resourceStrings.put("QuestionReplaceOriginalLocale",
                "Changing the default native language will affect the versioning highlighting in the resource editor.\n Are you sure you want to change the native resource from `%1`?");
        resourceStrings.put("VMDebugInterruptUnrecovered", "LMM error. Memory marked for recovery could not be recovered.");
        resourceStrings.put("MenuFileCloseAll", "Close &All");
        resourceStrings.put("KeyMapFindBundle", "Strings not found from %1:");
        resourceStrings.put("ProfileNumberOfAllocations", "Number of objects created");
        resourceStrings.put("ProjectCheckBoxSkipCompile", "Skip compile (run pre/post build steps only)");
        resourceStrings.put("PopupSourceToolsBreakAtCursorHint", "Set a breakpoint at the cursor position");
        resourceStrings.put("CheckBoxOptionFontBold", "Bold");
        resourceStrings.put("ButtonFinish", "&Finish");
        resourceStrings.put("OptionsButtonForeground", "foreground");
        resourceStrings.put("PopupSourceToolsBreakClearAtCursor", "Delete &Breakpoint at Cursor");
        // The $srcfile and $dstfile words are literal text, not %n markers.
        // WorkspaceOptionsLabelRule uses the same two words in its example.
        resourceStrings.put("FileLabelCustomBuildCommand", "Custom build command (eg: copy $srcfile $dstfile)");
        resourceStrings.put("PopupBrowserSwitchView", "&Show in %1");
        resourceStrings.put("MenuFileNew", "&New...");
        resourceStrings.put("ButtonUp", "&Up");
        resourceStrings.put("MenuDebugAttachDeviceHint", "Attach to handheld device");
        resourceStrings.put("MenuViewMemStatsHint", "Memory statistics for the Virtual Machine");
        // Shares "shift DELETE" with PopupWatchDeleteAllAccelerator. In both popups, DeleteAll
        // sits next to a Delete entry whose accelerator is plain "DELETE".
        resourceStrings.put("PopupBreakpointsDeleteAllAccelerator", "shift DELETE");
        resourceStrings.put("MenuWindowCloseOutputAccelerator", "control 2");
        resourceStrings.put("TitleAddJarFile", "Add jar as import");
        resourceStrings.put("ProjectTypeCLDCEntryPoint", "Alternate BlackBerry Application Entry Point");
        resourceStrings.put("PopupResourceSearchForKey", "&Find key");
        resourceStrings.put("MenuDebugAttachIsMenu", "yes");
        resourceStrings.put("PopupFindBeginningOfLineHint", "Match at the beginning of the line");
        // A Hint whose base key MenuDebugGetDebugInfo exists, although the word GetDebugInfo is
        // not in MenuDebugItems.
        resourceStrings.put("MenuDebugGetDebugInfoHint", "ACME Internal -- Get super debug info");
        resourceStrings.put("PopupWorkspaceBuild", "&Build %1");
        resourceStrings.put("VarHeapHighWater", "Heap high water");
        resourceStrings.put("ProjectOptionsImplicitRules", "Build Rules");
        resourceStrings.put("ErrorBadLineNumber", "'%1' is not a valid line number");
        resourceStrings.put("KeyMapEditorPopupDelete", "Delete row");
        // Three sentences on one line, separated by double spaces after the periods.
        resourceStrings.put("QuestionSetNext",
                "Set next statement may have unpredictable results.  This operation could crash the simulator.  Proceed?");
        resourceStrings.put("LocalsThis", "this");
        resourceStrings.put("PopupBrowserShowDefinition", "Show &Definition");
        resourceStrings.put("TitleSearchDirectory", "Choose search directory for '%1'");
        resourceStrings.put("QuestionDebugShowWholeStrings",
                "This will cause handheld debugging and the Objects window to become much slower.\nContinue anyway?");
        // The original locale name goes in the parentheses through %1.
        resourceStrings.put("AlterResourceOrigKey", "Original Locale Value (%1)");
        resourceStrings.put("PopupWorkspaceGenerateALX", "Generate AL&X file");
        resourceStrings.put("MenuWindowToClipboardHint", "Copy the contents of the selected window to the clipboard");
        resourceStrings.put("ErrorObjectUpdateStopped", "Objects window update cancelled.");
        resourceStrings.put("PopupResourceMultipleToSingleHint", "Allows only a single value to be added");
        resourceStrings.put("ErrorWorkspaceNotFound", "Workspace '%1' not found.");
        resourceStrings.put("OptionsButtonPlain", "plain");
        resourceStrings.put("WorkspaceSourceFiles", "Source Files");
        resourceStrings.put("InfoBuildStart", "Building %1");
        resourceStrings.put("StackValue", "VM Stack");
        resourceStrings.put("InfoFileNotFound", "%1: needs building ('%2' does not exist)");
        resourceStrings.put("MenuDebugBreak", "Brea&kpoint");
        resourceStrings.put("TitleWindowList", "Windows");
        resourceStrings.put("ProjectOptionsManifest", "Manifest");
        resourceStrings.put("TitleProcesses", "Processes");
        resourceStrings.put("ErrorInExec", "Unable to start simulator. Check that the file exists. (%1)");
        // Identical text to KeyMapEditorConfirmPaste, stored separately. Both use backquotes
        // around %1 and a \n before the question.
        resourceStrings.put("ResourceEditorConfirmPaste",
                "The resource `%1` already exists in this resource.\nAre you sure you want to paste in the new resource line?");
        resourceStrings.put("ErrorCantAssignToRValue", "Left hand side of assignment operator cannot be modified");
        resourceStrings.put("PopupFindCharInRangeHint", "Match any character in a range");
        resourceStrings.put("RadioButtonDisabled", "Disabled");
        resourceStrings.put("MenuDebugAttach", "&Attach to");
        resourceStrings.put("TitleBreakOnException", "Break when exception thrown");
        resourceStrings.put("ProfileGC", "Garbage Collection");
        resourceStrings.put("MenuEditReturnToLastLocationAccelerator", "control R");
        resourceStrings.put("MenuDebugBreakAfterGCIsCheck", "yes");
        resourceStrings.put("KeyMapEditorContentsNoKeyMapWarning", "Value for key map does not exist");
        resourceStrings.put("TitleFindDialog", "Find");
        resourceStrings.put("MenuProjectPackageClassProtectionHint", "Sets the package and class protections for the currently selected project");
        resourceStrings.put("MenuViewOutputHint", "Build and program output");
        resourceStrings.put("PopupBookmarksDeleteAccelerator", "DELETE");
        resourceStrings.put("ButtonRefresh", "&Refresh");
        resourceStrings.put("PopupObjectsShowReferencePath", "Show path %1");
        resourceStrings.put("PopupSourceToolsBreakEnableAtCursorHint", "Enable breakpoint at the selected line");
        resourceStrings.put("PopupVarShowAsString", "Show as str&ing");
        // Profile measures come in count/size pairs: ProfileNumberOfAllocations with
        // ProfileSizeOfAllocations, ProfileNumberOfCommits with this one, and
        // ProfileNumberOfMovesToRAM with ProfileSizeOfMovesToRAM.
        resourceStrings.put("ProfileSizeOfCommits", "Size of objects committed");
        resourceStrings.put("ErrorDevMustReset", "Handheld is resetting: %1.");
        resourceStrings.put("ButtonCloseFiles", "C&lose Files");
        resourceStrings.put("InfoProjectLoading", "Loading project '%1'");
        resourceStrings.put("InterlacedSyncObjectHeading", "Interlaced sync objects:");
        resourceStrings.put("MemStatsTransient", "Transient objects (flash)");
        resourceStrings.put("CSVSaveTip", "Save contents displayed to file");
        resourceStrings.put("KeyMapProperties", "Options");
        resourceStrings.put("ButtonNo", "&No");
        resourceStrings.put("PopupWatchDeleteAllHint", "Remove all watch expressions from the window");
        resourceStrings.put("ButtonOK", "&OK");
        resourceStrings.put("ButtonEditorMacros", "&Macros...");
        resourceStrings.put("MenuViewObjects", "Ob&jects");
        resourceStrings.put("InfoBuildDone", "Build complete.");
        resourceStrings.put("ButtonProfileSaveXml", "Save &XML");
        resourceStrings.put("MenuProjectNewProject", "Create &New Project...");
        resourceStrings.put("ButtonNewJavaFileTemplate", "&New Java file template");
        resourceStrings.put("PopupWorkspaceNewFileHint", "Create a new file in the workspace");
        resourceStrings.put("MenuEditPreviousMessageHint", "Position cursor at the previous output message");
        resourceStrings.put("OptionsDebugDontTellAboutMissingDebugInfo", "Don't warn about missing debug files");
        resourceStrings.put("ButtonOpen", "&Open");
        resourceStrings.put("PopupWatchDeleteAccelerator", "DELETE");
        resourceStrings.put("ProfileMethods", "Methods");
        resourceStrings.put("PopupSourceToolsPasteAccelerator", "control V");
        resourceStrings.put("MenuWindowToClipboard", "&Copy Window to Clipboard");
        resourceStrings.put("ResourceUpdateHint", "Update resources from DB");
        resourceStrings.put("OptionsCacheNonMirroredFiles", "Cache non-mirrored debug files");
        resourceStrings.put("ProjectCheckBoxSystemModule", "System module");
        resourceStrings.put("PopupVarHexIsCheck", "yes");
        // Find popup list: 24 words in three groups, with two "-" separators. Every word has both
        // a label (PopupFindDigit, "Digit") and a Hint (PopupFindDigitHint, "Match a digit").
        resourceStrings.put("PopupFind",
                "AnyChar CharInRange CharNotInRange BeginningOfLine EndOfLine TaggedExpression UntaggedExpression Or ZeroOrMore OneOrMore ZeroOrOne - Digit NonDigit Word NonWord WhiteSpace NonWhiteSpace WordBoundary NonWordBoundary - HexNumber Number Integer JavaID QuotedString");
        resourceStrings.put("ProjectMidletClassLabel", "Name of main MIDlet class:");
        resourceStrings.put("KeyMapEditorPopupProperties", "Properties");
        resourceStrings.put("ButtonFilter", "&Filter");
        resourceStrings.put("MenuDebugAttachSimulatorHint", "Attach to a running simulator");
        // The protection choices, ProtectPublic, ProtectNonPublic and this one, are full
        // sentences. ProtectNoKey holds the single lowercase token "nokey".
        resourceStrings.put("ProtectExplictlyUnsigned", "No key required. Overrides defaults.");
        resourceStrings.put("ProtectPublic", "Use as default for public classes");
        resourceStrings.put("MenuWindowCloseAccelerator", "control F4");
        resourceStrings.put("PopupBreakpointsBeforeGC", "&Before garbage collection");
        resourceStrings.put("MenuViewOutputAccelerator", "alt 2");
        resourceStrings.put("ProtectNoKey", "nokey");
        resourceStrings.put("PopupFindCharNotInRange", "Character Not in Range");
        resourceStrings.put("ProfileIdle", "Idle");
        resourceStrings.put("ErrorLineNumberNotInt", "Line number must be an integer.");
        // A one-word Items list. Edit names MenuBuildConfigurationEdit, whose Hint is
        // MenuBuildConfigurationEditHint.
        resourceStrings.put("MenuBuildConfigurationItems", "Edit");
        resourceStrings.put("MenuFileExtraSettingsWorkOffline", "Work Offline");
        resourceStrings.put("InfoConnectionBroken", "Debugger connection terminated.");
        resourceStrings.put("ButtonCancel", "&Cancel");
        resourceStrings.put("TitleObjectsFindPath", "Find path to %1");
        resourceStrings.put("ProjectOptionsRapcAllLabel", "All rapc options:");
        resourceStrings.put("MenuEditToggleViewHint", "Switch view between Editor, Files and Packages view");
        resourceStrings.put("VMDebugInterruptRequestedByJava", "Excecution interrupted from Java code");
        resourceStrings.put("MenuDebugBreakBeforeGC", "&Before garbage collection");
        resourceStrings.put("LocalsAuto", "auto");
        resourceStrings.put("ButtonKeyMapRow", "New &Key Code");
        resourceStrings.put("ObjectsReferencedByStatic", "Referenced by static");
        resourceStrings.put("ErrorIndexNull", "Cannot index null array.");
        resourceStrings.put("TitleModifiedIndicator", "*");
        resourceStrings.put("ErrorErrorLineGone", "Line has been deleted from the editor.");
        // The value starts with a space and has two \n breaks. ErrorGCNotAllowedBeforeGC is the
        // error text for the same breakpoint state.
        resourceStrings.put("InfoBreakBeforeGC",
                " When at a breakpoint before garbage collection, certain IDE operations can fail.\nYou may be unable to modify objects, arrays and static data.\nThis functionality will return after garbage collection is allowed to proceed.");
        // IsMenu flag for MenuDebugBreak ("Brea&kpoint"). Its entries are in MenuDebugBreakItems.
        resourceStrings.put("MenuDebugBreakIsMenu", "yes");
        resourceStrings.put("OptionsProfilerColors", "Colors");
        resourceStrings.put("MenuEditUndoAccelerator", "control Z");
        resourceStrings.put("ConfigJavadocEnable", "Enable automatic insertion of Javadoc comments");
        resourceStrings.put("OWNewTextFile", "Text");
        // IsMenu flag whose Items value, MenuFileRecentItems, is the empty string, so the list
        // holds no words. MenuFileRecentWorkspaceIsMenu has the same empty list.
        resourceStrings.put("MenuFileRecentIsMenu", "yes");
        resourceStrings.put("KeyMapContentsTitleDate", "Date");
        resourceStrings.put("RdbContentsTitleBundle", "Bundle ");
        resourceStrings.put("PopupVarBreakWrite", "&Break when '%1' Changes");
        // The shorter ErrorSomeDebugInfoMissingRIMMode holds exactly the first two sentences of
        // this text. ErrorCriticalDebugInfoNotFound and its RIMMode variant share only their first
        // sentence.
        resourceStrings.put("ErrorSomeDebugInfoMissing",
                "Some debug information is missing. Not all applications may be debuggable. Please ensure that you have installed the simulator package that matches the handheld code you are attempting to debug.");
        resourceStrings.put("ButtonKeyMapColumn", "New &Status");
        resourceStrings.put("PopupBrowserSwitchViewHint", "Show this item in the other workspace view");
        resourceStrings.put("ResourceCompilerException", "Resource Compiler Exception");
        resourceStrings.put("OptionsCommunicationsBorder", "Communications");
        resourceStrings.put("PopupVarShowSuperIsCheck", "yes");
        resourceStrings.put("KeyMapContentsTitleHeader", "Key Codes");
        resourceStrings.put("OptionsWorkspaceBorder", "Workspace");
        resourceStrings.put("OWIndexNotSelected", "Please select an option from the list");
        resourceStrings.put("MenuDebugGoHint", "Build projects (if necessary) and launch simulator or resume program execution");
        resourceStrings.put("OptionsDeviceDebugFilesLabel", "Handheld debug file location:");
        resourceStrings.put("ObjectsOutOfScopeLocalOrTemp", "<temporary or out-of-scope>");
        resourceStrings.put("OptionsCheckWorkspaceSortByAccess", "Group methods and fields by public, package and private access");
        resourceStrings.put("MenuViewProcessStats", "Proc&ess Monitor");
        resourceStrings.put("MenuFileExitAccelerator", "alt F4");
        resourceStrings.put("PopupSourceToolsShowInWorkspaceHint", "Show the nearest source item in the Workspace/Files view");
        resourceStrings.put("PopupBreakpointsDeleteAllHint", "Delete all breakpoints");
        resourceStrings.put("ErrorNYI", "Not yet implemented.");
        resourceStrings.put("OptionsRCSQuietCheckout", "Check out files without prompting");
        resourceStrings.put("MenuDebugBreakBeforeGCIsCheck", "yes");
        resourceStrings.put("ButtonProfileSaveRawXml", "Save Ra&w XML");
        // Same text as ResourceEditorConfirmPaste, including the word "resource". The key map
        // variant was not reworded.
        resourceStrings.put("KeyMapEditorConfirmPaste",
                "The resource `%1` already exists in this resource.\nAre you sure you want to paste in the new resource line?");
        resourceStrings.put("MenuViewThreadsHint", "Running threads");
        resourceStrings.put("ProfileAll", "All");
        resourceStrings.put("MenuEditCopyAccelerator", "control C");
        resourceStrings.put("ButtonGC", "&GC");
        resourceStrings.put("PopupVarWatch", "Watc&h '%1'");
        // ButtonGoTo and ButtonGoto differ only in letter case and hold the same "&Goto".
        // Hashtable compares keys with String.equals, so they are two separate entries.
        resourceStrings.put("ButtonGoTo", "&Goto");
        resourceStrings.put("SourceNotAvailable", "source code is not available");
        resourceStrings.put("TitleThreads", "Threads");
        resourceStrings.put("PopupBrowserCollapseAll", "Co&llapse All");
        resourceStrings.put("ObjectStatsClass", "Class");
        resourceStrings.put("PopupBrowserHelp", "Show &help for '%1'");
        resourceStrings.put("MenuViewObjectStats", "Object statistics");
        resourceStrings.put("LocalsExceptionThrown", "Exception thrown:");
        resourceStrings.put("PopupSourceToolsShowDefinitionHint", "Find the definition of a class, field, method or variable");
        resourceStrings.put("KeyMapsChooseLocalesToTranslate", "Choose languages to translate:");
        resourceStrings.put("TitleCalls", "Call Stack");
        resourceStrings.put("RadioButtonEnabled", "Enabled");
        resourceStrings.put("VarRecentCPU", "CPU Utilization");
        resourceStrings.put("VarThreadWaiting", "waiting for notify");
        // Same "??" as KeyMapEditorSetDefaultValue. Editing one does not affect the other.
        resourceStrings.put("ResourceEditorSetDefaultValue", "??");
        resourceStrings.put("PopupSourceToolsToCursor", "&Run to Cursor");
        resourceStrings.put("BreakpointsDescription", "Breakpoint");
        resourceStrings.put("ButtonAdd", "&Add...");
        resourceStrings.put("InfoBuildSet", "set %1=%2");
        resourceStrings.put("ButtonEditFile", "&Edit File");
        resourceStrings.put("TitleThreadsUpdate", "Threads : %1");
        resourceStrings.put("ObjectsTotalReachableSizeTip", "Calculate the total reachable size of all objects shown.  May take some time.");
        resourceStrings.put("PopupFindNonDigitHint", "Match a non-digit");
        resourceStrings.put("MenuViewProcessStatsHint", "Process heap and cpu statistics");
        resourceStrings.put("ObjectsRefreshTip", "Refresh the objects window");
        resourceStrings.put("KeyMapNewColumnDialogAlreadyExists", "The status %1 already exists in this group.");
        resourceStrings.put("TitleLocals", "Local Variables");
        resourceStrings.put("PopupFindQuotedString", "Quoted String");
        resourceStrings.put("ErrorCantFindStatic", "Cannot find static reference.\nObject is referenced by VM.");
        // Identical to QuestionValidateKeyMapKeys. Both contain two \n breaks.
        resourceStrings.put("QuestionValidateResourceKeys",
                "This will search for uses of these keys in Java files.\nThis may take a few minutes. \nAre you sure?");
        resourceStrings.put("ProfileTimeWithNative", "Time including native methods (cpu clock ticks)");
        resourceStrings.put("RdbContentsAdding", "Adding: %1");
        resourceStrings.put("ProjectCategoryDefault", "<none>");
        resourceStrings.put("ErrorCantDepend", "There are no libraries that '%1' may depend on.");
        resourceStrings.put("VarThreadInterrupted", "interrupted");
        resourceStrings.put("TitleProcessStats", "Process Monitor");
        resourceStrings.put("ProjectCheckBoxRibbonPositionNone", "none");
        resourceStrings.put("WorkspaceFiles", "Files");
        // Help menu list: five words, no separators. API and IDE keep their capitals in the built
        // keys MenuHelpAPI and MenuHelpIDE, because appending to the prefix preserves case.
        resourceStrings.put("MenuHelpItems", "Context API IDE KB About");
        resourceStrings.put("PopupBrowserCollapseAllHint", "Collapse all expanded nodes in the tree");
        // The opposite of ResourceEditorPopupConfirmMultipleToSingle. This one has a single \n
        // before "Are you sure?".
        resourceStrings.put("ResourceEditorPopupConfirmSingleToMultiple",
                "This will convert single values to a list of multiple values for the key '%1' in all applicable resources.\nAre you sure?");
        resourceStrings.put("WorkspaceProjects", "Projects");
        resourceStrings.put("CallsCode", "Code");
        resourceStrings.put("PopupSourceToolsBookmarkAtCursorRemoveHint", "Remove Bookmark ");
        resourceStrings.put("ProfileExecution", "Code Execution");
        resourceStrings.put("EventLogError", "Error");
        resourceStrings.put("InfoDoesntNeedBuild", "%1: does not need building");
        resourceStrings.put("PopupVarShowToStringHint", "Display toString() value for all references");
        resourceStrings.put("ErrorNoWorkspace", "There is no workspace open.");
        resourceStrings.put("ErrorNoActiveWindow", "No window is active.");
        resourceStrings.put("PopupKeyMapDeleteRowFromAllHint", "Remove this row from all key maps");
        resourceStrings.put("ErrorSomeDebugInfoMissingRIMMode",
                "Some debug information is missing. Not all applications may be debuggable.");
        resourceStrings.put("PopupVarShowSuperHint", "Display fields of superclass when expanding an object");
        resourceStrings.put("ErrorNoAllocNative", "Object allocated by native code");
        resourceStrings.put("PopupSourceToolsHelp", "Show &help for '%1'");
        resourceStrings.put("OptionsButtonSource", "source");
        // Breakpoints popup list. It shares eight trigger words with MenuDebugBreakItems but
        // orders them differently: OnException before OnAnyException and OnNew before OnAnyNew,
        // where the menu list puts each "Any" first.
        resourceStrings.put("PopupBreakpoints",
                "ShowSource Delete DeleteAll - OnStartup OnException OnAnyException OnNew OnAnyNew ExtraSettingsOnModuleLoad BeforeGC AfterGC");
        // Matches KeyMapEditorConfirmRenameRowInAll except that the key map text says "key code
        // value" instead of "key value".
        resourceStrings.put("ResourceEditorConfirmRenameRowInAll",
                "This operation will change the key value in ALL applicable resources.\n Are you sure you want to do this?");
        resourceStrings.put("ErrorProfileCantSample", "Cannot enable sampling. Device out of memory.");
        resourceStrings.put("PopupBookmarksDeleteHint", "Delete the selected bookmark");
        resourceStrings.put("MenuViewByteCodeHint", "Java byte code for current method");
        resourceStrings.put("OptionsButtonBraceMatch", "matching brace");
        resourceStrings.put("PopupSourceToolsWatch", "&Watch '%1'");
        resourceStrings.put("WorkspaceManifestImportsLabel", "Imported workspace manifests:");
        resourceStrings.put("PopupKeyMapCopyValue", "C&opy");
        // "control shift r" uses a lowercase letter. The other Debug attach strokes are "control
        // shift 0" and "control shift U".
        resourceStrings.put("MenuDebugAttachExtraSettingsRemoteAccelerator", "control shift r");
        resourceStrings.put("MenuBuildCleanSelected", "Cl&ean Selected");
        // "INSERT" is stored for this key and PopupWatchAddAccelerator. Each is an add action in a
        // different popup list.
        resourceStrings.put("PopupWorkspaceAddFileAccelerator", "INSERT");
        resourceStrings.put("TitleKeyMapEditorSimple", "Key Map Editor");
        resourceStrings.put("MenuEditNext", "&Next");
        resourceStrings.put("ProjectPreBuildLabel", "Pre build step:");
        resourceStrings.put("PopupBreakpointsShowSource", "&Show Source");
        resourceStrings.put("ButtonApply", "&Apply");
        resourceStrings.put("VarThreadWaitingThread", "[ thread waiting for notify: %1 ]");
        resourceStrings.put("InfoBuildProjectBuilt", "Project %1 built");
        resourceStrings.put("OptionsButtonKeyword", "keyword");
        resourceStrings.put("StatusInterlacedSync", "Interlaced Synchronization");
        resourceStrings.put("StatusBreak", "At breakpoint");
        resourceStrings.put("MenuEditToggleViewAccelerator", "F2");
        resourceStrings.put("ErrorSimulatorAlreadyRunning", "Simulator already running.");
        resourceStrings.put("PopupBookmarksRenameHint", "Rename the selected bookmark");
        resourceStrings.put("OWNewJavaFile", "Java");
        resourceStrings.put("MenuDebugExtraSettingsBorkHint", "Go to BORK screen on device/simulator");
        // Hint for MenuDebugBreakAtCursor ("&Toggle Breakpoint at Cursor"). Its stroke "F9"
        // matches the PopupSourceTools set/clear pair.
        resourceStrings.put("MenuDebugBreakAtCursorHint", "Turn breakpoint at current line in current editor on or off");
        resourceStrings.put("CheckBoxStrictSearching", "Match resource bundle when validating resources (strict)");
        resourceStrings.put("PopupSourceToolsSetNext", "Set Ne&xt Statement");
        resourceStrings.put("InfoDependantNewer", "%1: needs building (%2 has been built more recently)");
        resourceStrings.put("PopupSourceToolsShowInOutline", "Show in O&utline");
        resourceStrings.put("FindLabelFind", "Find what: ");
        resourceStrings.put("MenuHelpKBHint", "View BlackBerry developer knowledge base articles");
        resourceStrings.put("MenuFileExitHint", "Quit the development environment");
        resourceStrings.put("WorkspacePackages", "Packages");
        resourceStrings.put("LocalsFunctionReturned", "Returned from %1() in %2");
        resourceStrings.put("PopupFindNumberHint", "Match a Number");
        resourceStrings.put("ErrorBadIPProxyDir", "The MDS-CS simulator directory does not exist: %1");
        resourceStrings.put("MenuViewMemStats", "Memor&y statistics");
        resourceStrings.put("PopupSourceToolsShowInWorkspaceAccelerator", "shift F12");
        resourceStrings.put("ShortCutMainMenuTab", "Main Menu");
        // The code the conversion produces is described as 4 bytes. ErrorEvlNot4Chars and
        // ErrorEvlNonAsciiChar state the length and character checks.
        resourceStrings.put("PopupSourceToolsExtraSettingsMakeEvlCodeHint", "Replaces the selected item with the equivalent 4 byte EventLogger code");
        resourceStrings.put("DependenciesDependsOn", "%1 depends on %2");
        resourceStrings.put("MenuViewCoverage", "Co&verage");
        resourceStrings.put("OptionsMaxRecent", "Number of recent file and workspace names retained:");
        // %1 appears twice, so the same configuration name is shown in both sentences. The \n
        // separates the notice from the question.
        resourceStrings.put("QuestionUsePrivateConfig",
                "You are modifying the %1 build configuration in a read-only workspace.\nWould you like to copy the %1 build configuration to your private build configuration and modify that instead?");
        resourceStrings.put("WorkspaceOptionsEditRule", "Implicit build rule");
        resourceStrings.put("ButtonDontAsk", "&Don't ask this again");
        resourceStrings.put("PopupWatchDeleteAll", "Delete All Watches");
        resourceStrings.put("RCSRevertOptionsTab", "Revert file");
        resourceStrings.put("PopupVarExpandArraysHint", "Show all array elements when expanding an array");
        resourceStrings.put("PopupWatchAddHint", "Add a new expression to be evaluated");
        resourceStrings.put("OWApplicationTitle", "Application");
        resourceStrings.put("PopupBrowserBreakOnExceptionHint", "Break when an instance of the class is thrown");
        resourceStrings.put("OptionsButtonResourceShouldExist", "Resource should exist");
        resourceStrings.put("ObjectsTotalSize", "Size: %1");
        resourceStrings.put("ErrorNoDebugInfo", "Cannot find debug information file '%1'.  You will not be able to debug this module.");
        resourceStrings.put("TitleWatch", "Watches");
        resourceStrings.put("ButtonEditFiles", "&Edit Files");
        resourceStrings.put("OptionsSimulatorCommand", "Command Line:");
        resourceStrings.put("OptionsNotificationsBorder", "Notifications");
        resourceStrings.put("PopupBreakpointsOnStartup", "On &startup");
        resourceStrings.put("MenuDebugUpAccelerator", "control UP");
        resourceStrings.put("MenuEditReturnToLastLocationHint", "Return to last location");
        resourceStrings.put("MenuFileExtraSettingsOpenHint", "Open debug file from Jar bundle");
        // The text refers to a menu path written with slashes. It is fixed text, not built from
        // menu keys.
        resourceStrings.put("InfoBrowserDisabled", "Browsing is disabled. See Edit/Preferences/Workspace/Browsing.");

        resourceStrings.put("BreakpointsExpression", "Execute when hit");
        resourceStrings.put("ProjectTypeMIDletEntryPoint", "Alternate MIDlet Entry Point");
        resourceStrings.put("ObjectsGrouped", "Grouped");
        // An Items list with no words, paired with MenuFileRecentIsMenu. The table provides no
        // recent file entries itself.
        resourceStrings.put("MenuFileRecentItems", "");
        resourceStrings.put("KeyMapPackageDialogLabel", "Add package information: Ex. com.myco.apps.resources");
        resourceStrings.put("OptionsDebugBorder", "Debug");
        resourceStrings.put("MenuViewProcesses", "&Processes");
        resourceStrings.put("MenuEditUndoHint", "Undo the last change in the current editor");
        resourceStrings.put("VarThreadPendingInterrupt", "pending interrupt");
        resourceStrings.put("OptionsMirror", "Debug mirror:");
        resourceStrings.put("ErrorExpectingChar", "Expecting a character constant.");
        resourceStrings.put("TitleProfile", "Profile");
        resourceStrings.put("OutputFiltersDialogFilters", "Use these filters");
        resourceStrings.put("ProjectCategoryLabel", "Category:");
        resourceStrings.put("ToolTipProfileSaveRawXml", "Save raw samples to an XML file");
        resourceStrings.put("TitleWorkspace", "Workspace");
        // The column form of KeyMapEditorPopupConfirmDeleteKeyCodeAll. The marker follows "key
        // maps?" and a \n adds the note about removal from the editor.
        resourceStrings.put("KeyMapEditorPopupConfirmDeleteColumnAll",
                "Are you sure you want to delete all values with this status from ALL key maps? %1\nWill remove column from editor.");
        resourceStrings.put("ResourceCmdLineBlankLine", "Blank line");
        resourceStrings.put("PopupKeyMapPasteCol", "Paste Column");
        resourceStrings.put("PopupFindEndOfLineHint", "Match at the end of the line");
        resourceStrings.put("OptionsButtonResourceNeedsTranslating", "Resource needs translating");
        resourceStrings.put("ObjectsAdd", "Add");
        resourceStrings.put("MenuEditOptions", "Pr&eferences...");
        resourceStrings.put("PopupFindZeroOrMoreHint", "Match zero or more of the preceding pattern");
        resourceStrings.put("CheckBoxGeneralPropertiesDNDText", "Use template with $key to drag values into source code window");
        resourceStrings.put("KeyMapNewColumnIDAlreadyExists", "The id %1 is already used for another status.");
        resourceStrings.put("InfoMarkedReadWrite", "Checkout failed.\n%1 has been marked as read-write.");
        resourceStrings.put("ObjectsReferencePathEnd", "/* ... Path end ... */");
        resourceStrings.put("TitleCollectCoverage", "Collecting coverage information");
        resourceStrings.put("WorkspaceLibraries", "Libraries");
        resourceStrings.put("ProjectDefFilesLabel", ".def files not described by project dependencies:");
        resourceStrings.put("MenuBuildBuildHint", "Build all active projects and projects they depend on");
        resourceStrings.put("ProjectCheckBoxAutoRestart", "Auto restart (ACME only)");
        resourceStrings.put("OptionsButtonLiteral", "string");
        resourceStrings.put("TitleCollectFlatProfile", "Collecting statement execution information");
        resourceStrings.put("OptionsProfilerMethodTimeMethodOnly", "In method only");
        resourceStrings.put("PopupSourceToolsCopyAsImport", "Copy \"%1\"");
        resourceStrings.put("MenuWindowCloseOutput", "Close &output window");
        resourceStrings.put("PopupSourceToolsBreakClearAtCursorHint", "Delete breakpoint at the cursor position");
        resourceStrings.put("MenuFileErase", "Erase simulator &file");
        resourceStrings.put("PopupFindDigitHint", "Match a digit");
        resourceStrings.put("ProjectTypeLibrary", "Library");
        resourceStrings.put("ProjectTypeECMAScript", "ECMAScript");
        resourceStrings.put("MenuWindow", "&Window");
        // Two process name forms: ProcessNamed puts %2 in parentheses after %1, while
        // ProcessUnnamed is "Process %1". ProcessRoot has no marker.
        resourceStrings.put("ProcessNamed", "%1(%2)");
        resourceStrings.put("MenuHelp", "&Help");
        resourceStrings.put("IPProxyLabel", "MDS-CS simulator directory:");
        // Three lines split by \n, with the item name quoted on the middle line.
        // ShortCutInUseOverride has the same start but continues differently.
        resourceStrings.put("ShortCutInUseRemove", "That shortcut is already in use by\n'%1'.\nRemove duplicate shortcut and continue?");
        resourceStrings.put("TitleEventLogLoad", "Loading event log");
        resourceStrings.put("PopupOutputFilter", "&Filter...");
        resourceStrings.put("MenuViewLocksHint", "All objects whose lock is in use");
        resourceStrings.put("VarThreadWaitingToEnter", "acquiring lock");
        resourceStrings.put("MenuViewOutput", "O&utput");
        resourceStrings.put("ErrorPleaseUseJDK", "You are using JDK %1.  Please upgrade to JDK %2 or later.");
        resourceStrings.put("ErrorProfileNameMayNotContain", "A simulator profile name may not contain '%1'.");
        resourceStrings.put("OptionsProfilerProfileWhat", "What to profile:");
        resourceStrings.put("ButtonCloseFile", "C&lose File");
        resourceStrings.put("ErrorCannotConvert", "Invalid type cast. Cannot convert from %1 to %2.");
        resourceStrings.put("PopupFindWordBoundaryHint", "Match a word boundary");
        resourceStrings.put("MenuEditNextBookmarkHint", "Move to next bookmark");
        // The nine replace labels are put from 9 down to 1, with other entries between them. Each
        // "Tagged Expression N" has a PopupReplaceTaggedNHint, and the PopupReplace list names
        // Tagged1 to Tagged9.
        resourceStrings.put("PopupReplaceTagged9", "Tagged Expression 9");
        resourceStrings.put("MenuWindowTileHorizontalHint", "Tile windows horizontally");
        resourceStrings.put("PopupReplaceTagged8", "Tagged Expression 8");
        resourceStrings.put("KeyMapEditorPopupConfirmDeleteCellAll", "Are you sure you want to delete this value from ALL key maps? %1");
        resourceStrings.put("PopupReplaceTagged7", "Tagged Expression 7");
        resourceStrings.put("OptionsEnableMacros", "Enable edit macros");
        resourceStrings.put("StatusException", "Exception thrown - %1");
        resourceStrings.put("PopupReplaceTagged6", "Tagged Expression 6");
        resourceStrings.put("PopupReplaceTagged5", "Tagged Expression 5");
        resourceStrings.put("PopupReplaceTagged4", "Tagged Expression 4");
        resourceStrings.put("PopupReplaceTagged3", "Tagged Expression 3");
        resourceStrings.put("PopupReplaceTagged2", "Tagged Expression 2");
        // The "0" rule is fixed text in the label. ProjectCheckBoxRibbonPositionNone ("none") is a
        // separate entry.
        resourceStrings.put("ProjectRibbonPosition", "Home screen position (0 if no preference):");
        resourceStrings.put("PopupReplaceTagged1", "Tagged Expression 1");
        resourceStrings.put("PopupWorkspaceSetInactiveAccelerator", "control T");
        resourceStrings.put("AlterResourceEditLineDialogTitle", "Edit Resource Line");
        resourceStrings.put("ObjectsBackTip", "Move back in history");
        resourceStrings.put("PopupSourceToolsToCursorHint", "Resume program execution until the current line is executed");
        resourceStrings.put("ErrorCorruptDebugFile", "'%1' cannot be read. File may be corrupt.");
        resourceStrings.put("ResourceEditorCannotOpenMsg",
                "The Resource Editor cannot open the file without a ACME resource header (.rrh) file. \n Would you like to load the corresponding rrh file?");
        resourceStrings.put("ErrorSearchStringMalformed", "Invalid search string.");
        // Edit menu list: 19 words in six groups, with five "-" separators. Options names
        // MenuEditOptions ("Pr&eferences..."). MenuEditStopFindInFiles is a key here but not one
        // of the listed words.
        resourceStrings.put("MenuEditItems",
                "Cut Copy Paste - Undo Redo - Goto Find Next Previous FindInFiles Replace - ToggleView AddBookmark Bookmarks NextBookmark ReturnToLastLocation - NextMessage PreviousMessage - Options");
        resourceStrings.put("ObjectsCompare", "Compare to Snapshot");
        resourceStrings.put("ResourceCompilerExceptionRRHFilesNull", "Resource Compiler Exception: RRH file does not exist");
        resourceStrings.put("MemStatsFlash", "Flash");
        resourceStrings.put("EditGeneralOptionsTab", "General");
        resourceStrings.put("PopupObjectsShowReferencesToHint", "Show all direct references to the selected object");
        resourceStrings.put("PopupBreakpointsShowSourceHint", "Show source code at the selected breakpoint");
        resourceStrings.put("ButtonOptions", "Op&tions");
        resourceStrings.put("PopupObjectsShowReference", "Show &Reference");
        // Alternate entry: the value names PopupSourceToolsBreakClearAtCursor, whose text is
        // "Delete &Breakpoint at Cursor" and whose accelerator, like this pair's primary, is "F9".
        resourceStrings.put("PopupSourceToolsBreakAtCursorAlternate", "PopupSourceToolsBreakClearAtCursor");
        resourceStrings.put("VarThreadSynchingThread", "[ thread acquiring lock: %1 ]");
        resourceStrings.put("ToolTipProfileNative", "Get native profile data");
        resourceStrings.put("MenuViewMachineLocalsHint", "Java Virtual Machine's locals");
        resourceStrings.put("OptionsDockingWindowsUseFrame", "Allow docking windows to float behind main window");
        // "control G" opens Goto. The related dialog texts are TitleGotoDialog, GotoLabelGoto and
        // QuestionGotoLine.
        resourceStrings.put("MenuEditGotoAccelerator", "control G");
        resourceStrings.put("KeyMapIntroTab", "KeyMap");
        resourceStrings.put("TitleLocksUpdate", "Locks : %1");
        resourceStrings.put("PopupFindJavaID", "Java Identifier");
        resourceStrings.put("VMDebugInterruptSamplesOverflow", "Storage space for samples full. Profiling is stopped.");
        resourceStrings.put("VarThreadWaitingObject", "[ waiting for notify on %1 ]");
        resourceStrings.put("ObjectsStartTip", "Move to start of history");
        resourceStrings.put("PopupBookmarksRename", "&Rename");
        resourceStrings.put("ButtonKeyMapSync", "S&ync With Defaults");
        resourceStrings.put("DefaultProfileName", "Default Simulator");
        resourceStrings.put("ErrorNoSpaces", "Illegal file name '%1'.\nSpaces are not allowed");
        // %2 comes before %1. With %1 = "Proj" and %2 = "Java file" the text reads "Create &new
        // Java file in Proj ...". PopupWorkspaceAddFile and PopupWorkspaceFindInFiles also put %2
        // first.
        resourceStrings.put("PopupWorkspaceNewFile", "Create &new %2 in %1 ...");
        resourceStrings.put("ShortCutNoAccelerator", "No accelerator");
        resourceStrings.put("MenuBuildSigTool", "Re&quest signatures...");
        resourceStrings.put("MenuDebugExtraSettingsBork", "Bork");
        resourceStrings.put("MenuWindowToClipboardAccelerator", "control shift C");
        resourceStrings.put("PopupVarDisplayArraysAsString", "Show &all byte[], char[] as String");
        resourceStrings.put("MenuProject", "&Project");
        resourceStrings.put("VarAllProcesses", "All Processes");
        // Four lines split by \n. Like ShortCutInUseRemove, it quotes the conflicting name on the
        // second line.
        resourceStrings.put("ShortCutInUseOverride",
                "That shortcut is already in use by\n'%1'.\nThe popup shortcut will override the main menu shortcut.\nContinue?");
        resourceStrings.put("WorkspaceFile", "Files:");
        resourceStrings.put("MenuDebugExtraSettingsDebugFilesystem", "Debug files&ystem");
        resourceStrings.put("ImageCheckBoxIcon", "Use as application icon");
        resourceStrings.put("PopupResourcePasteAll", "Pas&te All");
        resourceStrings.put("ConnectCancel", "Press cancel to exit");
        resourceStrings.put("PopupObjectsShowReferencesToNextLayerHint", "Show a list of references to all objects in this window");
        resourceStrings.put("PopupFindZeroOrOneHint", "Match zero or one of the preceding pattern");
        resourceStrings.put("OptionsJDWPAttach", "Attach to:");
        resourceStrings.put("TitleHelp", "Help");
        resourceStrings.put("ObjectsLocationRoots", "Root Objects");
        resourceStrings.put("OptionsProfilerMethodTime", "Method attribution:");
        resourceStrings.put("InterlacedSyncThisThread", "This thread:");
        resourceStrings.put("OptionsSourceControlBorder", "Source Control");
        resourceStrings.put("PopupObjectStatsToObjectWindowHint", "Show in objects window");
        resourceStrings.put("OWWantToCancelQuestion", "Are you sure you want to exit?");
        resourceStrings.put("OptionsDebugShowWholeStrings", "Display entire Strings contents");
        resourceStrings.put("ButtonClearAll", "&Clear all");
        resourceStrings.put("BreakOnAllPackages", "All packages");
        // "shift F3" searches backward. It pairs with MenuEditNextAccelerator "F3".
        resourceStrings.put("MenuEditPreviousAccelerator", "shift F3");
        resourceStrings.put("ProjectOptionsVerbose", "Verbose messages about what the compiler is doing");
        resourceStrings.put("MenuProjectSetActive", "&Set Active Projects ...");
        resourceStrings.put("MenuEditNextHint", "Find the next occurrence of the last string searched for");
        resourceStrings.put("KeyMapNewColumnDialogBlankName", "A status cannot be blank.");
        resourceStrings.put("ErrorDebugInfoMissing", "No debug information found for '%1' (%2).");
        resourceStrings.put("MenuDebugSetNext", "Set Nex&t Statement");
        resourceStrings.put("MenuDebugBreakDeleteAllHint", "Delete all breakpoints");
        resourceStrings.put("ErrorOnlyInSimulator", "This operation is only supported by the simulator.");
        resourceStrings.put("ErrorMethodNoRValue", "Method has no R-value");
        resourceStrings.put("OptionsJDWPLaunchSimulator", "Launch simulator when debugger connects");
        resourceStrings.put("PopupSourceToolsSetNextHint", "Set the next statement to execute. (use with caution!)");
        resourceStrings.put("ObjectsLocationPlaintext", "Plaintext");
        resourceStrings.put("MenuBuildSigToolSelectedHint", "Launch a tool to request code file signatures for selected project");
        resourceStrings.put("MenuDebugAttachExtraSettingsRemote", "&Remote...");
        resourceStrings.put("VarName", "Name");
        resourceStrings.put("ErrorCantSwitchMethods", "The next statement must be within the currently executing method.");
        resourceStrings.put("ProjectDefines", "Preprocessor defines");
        resourceStrings.put("KeyMapNewRowDialogTitle", "Create New Key Code");
        resourceStrings.put("ButtonEnableAll", "E&nable All");
        resourceStrings.put("PopupWorkspaceGenerateALXHint", "Generate the file used by the desktop loader to install new applications");
        resourceStrings.put("PopupProfileRefreshHint", "Update profile from simulator");
        // Ends with a line of dashes and a \n, so text appended after the value starts on a fresh
        // line below the rule. QuestionPendingCheckout ends the same way.
        resourceStrings.put("QuestionPendingCheckoutFailed",
                "Checkout failed for the following files.\nDo you want to try to check them out again?\n------------------------\n");
        // F5 is used in seven combinations: "F5" Go, "shift F5" Stop, "control F5" Continue, "alt
        // F5" BuildAndRun, "alt shift F5" BuildAllAndRun, "control shift F5" GoIgnore and "control
        // alt F5" LaunchSimulator.
        resourceStrings.put("MenuDebugGoAccelerator", "F5");
        resourceStrings.put("OptionsNetworkCacheDirectory", "Network debug cache directory:");
        resourceStrings.put("OptionsProfilerSortBy", "Sort methods by:");
        resourceStrings.put("TitleKeyMapEditor", "Key Map Editor - '%1' %2");
        resourceStrings.put("ErrorNullIndex", "Invalid index operation");
        resourceStrings.put("PopupWorkspaceRemoveAccelerator", "DELETE");
        resourceStrings.put("ResourceEditorErrorLoading", "Error loading");
        resourceStrings.put("CheckBoxCreateResourceToBeTranslated", "Create resource files to be translated");
        resourceStrings.put("ButtonCreate", "&Create");
        resourceStrings.put("QuestionAddMark", "Add bookmark");
        resourceStrings.put("MenuBuildStopBuild", "&Stop Building");
        // The key map counterpart of ResourceEditorConfirmRenameRowInAll. It says "key code value"
        // instead of "key value".
        resourceStrings.put("KeyMapEditorConfirmRenameRowInAll",
                "This operation will change the key code value in ALL applicable resources.\n Are you sure you want to do this?");
        resourceStrings.put("MenuEditCutAccelerator", "control X");
        resourceStrings.put("SimulatorBasicOptionsTab", "Basic");
        resourceStrings.put("WorkspaceNoWorkspace", "No workspace");
        resourceStrings.put("InterlacedSyncObject", "Synch object %1: %2 - %3");
        resourceStrings.put("ObjectsLocationLabel", "Location:");
        // The module marker is in quotes in the first sentence.
        // ErrorCriticalDebugInfoNotFoundRIMMode keeps that sentence and replaces the second.
        resourceStrings.put("ErrorCriticalDebugInfoNotFound",
                "No debug information found for module '%1'. Please ensure that you have installed the simulator package that matches the handheld code you are attempting to debug.");
        resourceStrings.put("MenuFileSaveAll", "Save A&ll");
        resourceStrings.put("NoDeleteProfileMsg", "The default profile cannot be deleted");
        resourceStrings.put("PopupVarExpandArrays", "&Fully expand arrays");
        // "control D" again, also used by PopupWorkspaceDependenciesAccelerator and
        // PopupSourceToolsShowDefinitionAccelerator.
        resourceStrings.put("MenuProjectDependenciesAccelerator", "control D");
        resourceStrings.put("EventInformation", "Informational Message");
        resourceStrings.put("PopupResourceUpdateVersionHint", "Removes translation highlighting just current row");
        // The text after the file marker is a fixed "1" where RdbContentsCantLoadBadVersionError
        // uses %2. The second form also takes a third marker.
        resourceStrings.put("RdbContentsCantLoadNoLocaleError", "%1:1: Cannot load file. No original locale set.");
        resourceStrings.put("MenuDebugDownAccelerator", "control DOWN");
        resourceStrings.put("ButtonShortCutCancel", "&Cancel");
        resourceStrings.put("OptionsDebugDontPromptForMissingSource", "Don't prompt for missing source files");
        resourceStrings.put("ResExEntriesDiffer", "(Types differ:  Mixed Strings and Array)");
        resourceStrings.put("PopupResourceSearchForKeyHint", "Find resource key in Java files");
        resourceStrings.put("TitleAddProject", "Add project to %1");
        resourceStrings.put("AlterResourceEditLine", "Edit Line");
        resourceStrings.put("InfoDependantNeedsBuild", "%1: needs building (because %2 needs building)");
        resourceStrings.put("ProjectResourceDescriptionLabel", "Description Id:");
        resourceStrings.put("ErrorNothingToRedo", "Nothing to redo.");
        resourceStrings.put("ResourcePackageLabel", "Resource package must match directory structure");
        resourceStrings.put("MenuDebugDownHint", "Show the called method's context");
        // View menu list: 22 words in six groups. Each prefixed word is a key, for example
        // RemoteControl gives MenuViewRemoteControl. Eight of them carry the alt-digit
        // accelerators listed at MenuViewThreadsAccelerator.
        resourceStrings.put("MenuViewItems",
                "Breakpoints Output Workspace Bookmarks - Locals Statics Watch - Threads Locks Processes ProcessStats Calls - MemStats ObjectStats EventLog Objects - Profile Coverage - ByteCode MachineLocals Stack RemoteControl");
        resourceStrings.put("PopupReplaceTagged7Hint", "Replace with the text matched by the seventh tagged expression");
        // The value ends with " - " after the marker, so the text is a prefix. With %1 = "Running"
        // it reads "Running - ".
        resourceStrings.put("TitleStatusPrefix", "%1 - ");
        resourceStrings.put("ProfileLabel", "Profile: ");
        resourceStrings.put("MenuEditRedoAccelerator", "control Y");
        resourceStrings.put("OptionsAutoCompleteObject", "Include java.lang.Object methods when completing fields and method names");
        resourceStrings.put("BookmarkNoBookmarks", "No Bookmarks");
        resourceStrings.put("PopupBrowserBreakOnNewIsCheck", "yes");
        resourceStrings.put("MenuFile", "&File");
        resourceStrings.put("ButtonJavadoc", "&Javadoc...");
        resourceStrings.put("ProjectOptionsRapcWarning", "Generate warnings about undefined exports");
        resourceStrings.put("TitleNewFile", "Create new file");
        resourceStrings.put("PopupFindNonWordHint", "Match a non-word character");
        // The marker names what is generated. With %1 = "listing" the text reads "Generate
        // listing".
        resourceStrings.put("ProjectCheckBoxListing", "Generate %1");
        resourceStrings.put("PopupSourceToolsRCSAddFile", "Add %1 to source control");
        resourceStrings.put("QuestionOverWriteFile", "%1 already exists.\nDo you want to overwrite it?");
        resourceStrings.put("PopupKeyMapDeleteRowFromAll", "Delete Row from All");
        resourceStrings.put("CheckBoxGeneralPropertiesCheckCopyAllResources", "Copy resource lines from all locales");
        resourceStrings.put("ProjectDownloadUrlLabel", "Application Download URL:");
        resourceStrings.put("MenuEditNextMessageHint", "Position cursor at the next output message");
        resourceStrings.put("CoverageClasses", "classes");
        resourceStrings.put("MenuDebugExtraSettingsLaunchSimulatorAccelerator", "control alt F5");
        resourceStrings.put("ButtonProtectAllPackages", "All &Packages");
        resourceStrings.put("ButtonSelectAllPublicClasses", "All P&ublic Classes");
        resourceStrings.put("ButtonSelectAllPackageClasses", "All &Non-public Classes");
        resourceStrings.put("OptionsInfoInDialog", "Display informational message in a dialog");
        resourceStrings.put("PopupResourceSingleToMultiple", "Convert to &Multiple Values");
        resourceStrings.put("MenuViewMachineLocalsAccelerator", "alt 5");
        resourceStrings.put("TitleMachineLocals", "VM Locals");
        resourceStrings.put("PopupVarWatchHint", "Add the selected item to the Watches window");
        resourceStrings.put("PopupReplaceTagged4Hint", "Replace with the text matched by the fourth tagged expression");
        resourceStrings.put("MenuProjectNewProjectHint", "Create a new project in the current workspace");
        resourceStrings.put("PopupVarShowSource", "Show So&urce for '%1'");
        resourceStrings.put("MenuWindowList", "L&ist...");
        resourceStrings.put("PopupBreakpointsAfterGC", "&After garbage collection");
        resourceStrings.put("ResourceCompilerExceptionNullBundle", "Resource Compiler Exception: Bundle given is null");
        resourceStrings.put("TitleObjectStats", "Object Statistics");
        resourceStrings.put("BookmarksLine", "Line");
        resourceStrings.put("PopupFindJavaIDHint", "Match a Java Identifier");
        resourceStrings.put("StatusUncaughtException", "Uncaught exception thrown - %1");
        resourceStrings.put("ProjectOptionsProperties", "General");
        resourceStrings.put("ImageWidthLabel", "width:");
        resourceStrings.put("KeyMapNewRowIDAlreadyExists", "The id %1 is already used for another key code.");
        resourceStrings.put("QuestionSaveFile", "File '%1' has been modified.\nSave changes?");
        resourceStrings.put("QuestionAddConfig", "Add build configuration");
        // Breakpoint submenu list: 13 words in three groups. The first is AtCursor, giving
        // MenuDebugBreakAtCursor. ExtraSettingsOnModuleLoad keeps its infix in the built key
        // MenuDebugBreakExtraSettingsOnModuleLoad.
        resourceStrings.put("MenuDebugBreakItems",
                "AtCursor DeleteAll - EnableAll DisableAll EnableAtCursor - OnStartup OnAnyException OnException OnAnyNew OnNew ExtraSettingsOnModuleLoad BeforeGC AfterGC");
        resourceStrings.put("QuestionUseFileDialog", "Use this file: '%1'?");
        resourceStrings.put("PopupReplaceTagged1Hint", "Replace with the text matched by the first tagged expression");
        resourceStrings.put("PopupObjectsShowCodeOrStatic", "&Show %1");
        resourceStrings.put("MenuEditNextBookmarkAccelerator", "control F2");
        resourceStrings.put("ErrorBadClassOrPackage", "Bad token follows 'package' or 'class'.");
        resourceStrings.put("PopupSourceToolsHomeHint", "Show the next statement to be executed");
        resourceStrings.put("PopupWorkspaceRename", "Rena&me %1...");
        resourceStrings.put("BreakpointsHits", "Hits");
        resourceStrings.put("ErrorBadPassword", "Incorrect password.");
        resourceStrings.put("ErrorLoginNotAllowed", "The device does not allow a debugger login.");
        resourceStrings.put("PopupVarHex", "He&xadecimal Display");
        // The Windows list: 22 words. Each also names a title key when prefixed with Title, for
        // example Calls gives TitleCalls ("Call Stack"). DebugWindows lists 18 of these words and
        // leaves out Breakpoints, Output, Workspace and Bookmarks.
        resourceStrings.put("Windows",
                "Breakpoints Calls Coverage EventLog Locals MemStats ObjectStats Objects Output Processes ProcessStats Profile Statics Threads Locks Watch Workspace MachineLocals ByteCode Stack Bookmarks RemoteControl");
        resourceStrings.put("CheckBoxOptionFontItalic", "Italic");
        resourceStrings.put("OptionsAutoSaveInterval", "Auto save interval (minutes):");
        // The \" escapes quote the option name inside the Hint.
        resourceStrings.put("MenuDebugRestartHint", "Rebuild and restart program in simulator (must have \"Reuse simulator\" option turned on)");
        resourceStrings.put("KeyMapEditorPopupConfirmDeleteColumn", "Are you sure you want to delete all values with this status? %1");
        resourceStrings.put("TitleOpenWorkspace", "Open workspace");
        resourceStrings.put("QuestionProtectWarningClearAll", "This will clear information for all keys in the project. Proceed?");
        resourceStrings.put("OptionsLaunchSimulator", "Launch simulator");
        resourceStrings.put("ButtonUndo", "&Undo");
        // The same as ProgressSecondsRemaining with a final period added.
        resourceStrings.put("ProgressTimeRemaining", "%1 seconds remaining.");
        resourceStrings.put("MenuBuildStopBuildAccelerator", "shift F7");
        resourceStrings.put("TitleSource", "Source Code");
        resourceStrings.put("StatusTopOfStack", "At top of stack");
        resourceStrings.put("ButtonExit", "&Exit");
        resourceStrings.put("QuestionOpenWorkspace",
                "'%1' is a workspace file.  Would you like to open this file as a workspace instead a text file?");
        resourceStrings.put("ErrorProfileNameExists", "Profile already exists");
        resourceStrings.put("PopupFindNonWhiteSpaceHint", "Match a non-white space character");
        // The accurate sibling of ProfileSample. The sampling interval in the text is the same in
        // both.
        resourceStrings.put("ProfileSampleAccurate", "Accurate Samples (10mS, Breakpoints disabled)");
        resourceStrings.put("ToolTipProfileSave", "Save results to file");
        resourceStrings.put("TitleGotoDialog", "Goto");
        resourceStrings.put("MenuWindowToFile", "&Print Window to File...");
        resourceStrings.put("PopupSourceToolsRCSCheckOut", "Chec&k out %1");
        resourceStrings.put("ProfileNumberOfCommits", "Number of objects committed");
        resourceStrings.put("WorkspaceAutosaveOptionsTab", "Auto-save");
        resourceStrings.put("PopupSourceToolsCopyAccelerator", "control C");
        resourceStrings.put("ResourceCompilerExceptionRRCFilesNull", "Resource Compiler Exception: RRC files are null");
        resourceStrings.put("PopupResourceDeleteRowFromAllHint", "Remove this row from all resources");
        resourceStrings.put("KeyMapEditorErrorLoading", "Error loading");
        resourceStrings.put("PopupOutputClear", "C&lear");
        resourceStrings.put("PopupVarSaveToCSV", "Save table contents to file");
        resourceStrings.put("ErrorNothingToUndo", "Nothing to undo.");
        resourceStrings.put("PopupWorkspaceProperties", "&Properties...");
        resourceStrings.put("PopupSourceToolsAutoCompleteAccelerator", "control SPACE");
        resourceStrings.put("MenuFileSave", "&Save");
        // Alternate entry naming PopupWorkspaceSetInactive. Both that entry and
        // PopupWorkspaceSetActive carry "control T".
        resourceStrings.put("PopupWorkspaceSetActiveAlternate", "PopupWorkspaceSetInactive");
        resourceStrings.put("ButtonHelpBrowse", "B&rowse");
        resourceStrings.put("ErrorNoActiveProjects", "No active project(s)");
        resourceStrings.put("MenuViewWorkspace", "&Workspace");
        resourceStrings.put("CheckBoxCreateKeyMapAccessFile", "Generate .java file to manage accessing resources");
        resourceStrings.put("PopupWorkspaceWordFolder", "Folder");
        resourceStrings.put("OptionsIPProxyBorder", "MDS-CS Simulator");
        resourceStrings.put("MenuViewByteCodeAccelerator", "alt 8");
        resourceStrings.put("WorkspaceGeneralProperties", "General");
        resourceStrings.put("ProfileSizeOfAllocations", "Size of objects created");
        resourceStrings.put("PopupResourcePaste", "P&aste");
        resourceStrings.put("PopupWorkspacePropertiesHint", "View/change properties of the selected file");
        resourceStrings.put("MenuBuildGenerateHint", "Generate a makefile");
        resourceStrings.put("ErrorWrongExtension", "Illegal file name '%1'.  Expecting %2 extension.");
        resourceStrings.put("ErrorInterrupted", "Interrupted");
        // The question form offered after a failed check out.
        // OptionsRCSMakeWritableIfCheckoutFails is the option that skips asking.
        resourceStrings.put("QuestionRCSFailedForceReadWrite", "Check out failed.  Do you want to mark %1 as read-write?");
        resourceStrings.put("ResourceCmdLineStringLenDiff", "String lengths differ");
        resourceStrings.put("ProjectOptionsCompile", "Compile");
        resourceStrings.put("OWEnterFileName", "Enter file name:");
        resourceStrings.put("MenuHelpKB", "&Knowledge Base");
        resourceStrings.put("InfoFindInFilesStopped", "Find in files stopped by user.");
        resourceStrings.put("ButtonObjectsTotalReachableSize", "&Total Size");
        resourceStrings.put("PopupKeyMapPasteValue", "P&aste");
        // The password texts: QuestionLastPasswordAttempt, this follow-up question, and
        // TitleEnterPasswordAttempt, which carries the number of attempts left as %1.
        resourceStrings.put("QuestionLastPasswordAreYouSure",
                "Are you sure you want to try to enter the password again?  Entering an incorrect password will cause all handheld data to be erased.");
        resourceStrings.put("TitleConfigEdit", "Edit configurations");
        resourceStrings.put("InfoHeapDumpDumpingClasses", "Writing Class Definitions");
        resourceStrings.put("OptionsWizardTitleProject", "Projects");
        resourceStrings.put("OptionsCheckAutoLoad", "Load previous workspace on startup");
        resourceStrings.put("MenuProjectDependencies", "&Dependencies ...");
        resourceStrings.put("PopupWorkspaceDependenciesHint", "Set the list of projects which this project depends on");
        resourceStrings.put("VMDebugInterruptMessageToss", "No thread is processing messages. Message discarded");
        resourceStrings.put("GotoLabelGoto", "Goto line:");
        resourceStrings.put("PopupObjectsShowReferencesTo", "Show References &To %1");
        resourceStrings.put("MethodsTitle", "Methods in %1");
        resourceStrings.put("PopupKeyMapDeleteColumnFromAllHint", "Remove this column from all key maps");
        resourceStrings.put("KeyMapNewRowDialogBlankName", "A key code cannot be blank.");
        resourceStrings.put("ObjectsDelete", "Delete");
        resourceStrings.put("ErrorTypeMismatch", "Type mismatch: %1 is not compatible with %2");
        resourceStrings.put("ResourceCmdLineFormatMismatch", "Format mismatch. ");
        resourceStrings.put("PopupWatchDeleteHint", "Delete the selected expression");
        resourceStrings.put("ResourceContentsTitleHeader", "Keys");
        resourceStrings.put("MenuDebugStop", "Stop De&bugging");
        resourceStrings.put("PopupKeyMapDeleteColumnFromAll", "Delete Column from All");
        // One long line with no \n. The two-space gaps after periods and the trailing space are
        // part of the stored value.
        resourceStrings.put("QuestionKeyMapSync",
                "This action will compare the ids used in this file and those in default mapping file.  Any keycodes/statuses not in the default will be added using the id from the file.  Any keycodes/statuses where the file id differs from the default id will be over written with the default id.  Do you wish to continue? ");
        resourceStrings.put("ProjectSourceDirectory", "Create source file in this directory:");
        resourceStrings.put("InterlacedSyncOtherThread", "Some other thread in the past (no stack available):");
        resourceStrings.put("DebugDisplayOptionsTab", "Display");
        // Two sentences on one line, separated by a double space.
        resourceStrings.put("ErrorVersionIncompatible",
                "The running VM is not compatible with this version of the IDE.  Debugging is not possible.");
        resourceStrings.put("MenuProjectAddFile", "&Add File to Project...");
        resourceStrings.put("InfoRCSCommandActive", "Source control command active");
        resourceStrings.put("PopupBookmarksDelete", "&Delete");
        resourceStrings.put("StatusModuleLoad", "Module loaded");
        resourceStrings.put("MenuViewCalls", "&Call Stack");
        resourceStrings.put("ErrorBadDot", "Dot operation cannot be performed on '%1'.");
        resourceStrings.put("BookmarkNameFileLine", "%1, line %2");
        resourceStrings.put("CheckBoxKeyMapPropertiesDNDText", "Use template with $key to drag values into source code window");
        resourceStrings.put("PopupBreakpointsOnNew", "W&hen objects are created...");
        resourceStrings.put("KeyMapContentsTitleBundle", "Bundle Name");
        resourceStrings.put("VarThreadSleeping", "sleeping");
        resourceStrings.put("QuestionPendingCheckout",
                "The following files have been marked read/write.\nDo you want to check them out of source control?\n------------------------\n");
        resourceStrings.put("MenuDebugBreakNowHint", "Cause program to break into debugger at next possible opportunity");
        resourceStrings.put("PopupProfileProfileSourceHint", "Profile source code for the selected method");
        resourceStrings.put("MenuDebugBreakEnableAtCursorHint", "Enable or disable breakpoint at cursor");
        resourceStrings.put("OptionsToolbar", "Toolbar buttons:");
        resourceStrings.put("MenuDebugRunToCursor", "Run to Cu&rsor");
        resourceStrings.put("QuestionCleanupFiles",
                "You have %1 files open.\nToo many open files can cause the IDE to run out of memory.\nWould you like to close all but your most recent files?");
        resourceStrings.put("MenuEditOptionsHint", "Change development environment preferences");
        resourceStrings.put("RdbContentsCantLoadBadVersionError", "%1:%2: Cannot load file. Outdated version in %3");
        resourceStrings.put("QuestionResourceEditorOpenAsText",
                "This resource file is not part of the current workspace.\nOpening file in a text editor?");
        resourceStrings.put("MenuHelpAPIHint", "View Java API reference material");
        resourceStrings.put("ErrorNotField", "'%1' is not a field of '%2'.");
        // Resource popup list: 12 words in eight groups, with seven "-" separators. Copy gives
        // PopupResourceCopy ("C&opy"). PopupResourceResourceLineDoesNotExistMsg shares the prefix
        // but is not a list word.
        resourceStrings.put("PopupResource",
                "Properties - Copy Paste - CopyAll PasteAll - SingleToMultiple MultipleToSingle - DeleteRow - DeleteRowFromAll - UpdateVersion DeleteVersion - SearchForKey");
        resourceStrings.put("CheckBoxUseDNDTemplateString", "Drag and drop source code from KeyMap Editor into source code");
        resourceStrings.put("MenuFileSaveAsHint", "Save file with a new name");
        resourceStrings.put("MenuWindowTileVertical", "Tile &Vertically");
        resourceStrings.put("KeyMapNewColumnDialogTitle", "Create New Status");
        resourceStrings.put("DeleteProfileConfirmMsg", "Are you sure you want to delete this profile?");
        resourceStrings.put("TitleStack", "VM Stack");
        resourceStrings.put("PopupSourceToolsRCSCheckOutHint", "Check out the selected file");
        resourceStrings.put("SimulatorAdvancedOptionsTab", "Advanced");
        resourceStrings.put("ObjectsEndTip", "Move to end of history");
        resourceStrings.put("PopupEventLogShowSourceHint", "Show source code at the selected frame");
        resourceStrings.put("ResourcePackageDialogLabel", "Add package information: Ex. com.myco.apps.resources");
        resourceStrings.put("ErrorEvlNonAsciiChar", "Characters must be a valid ASCII character.");
        resourceStrings.put("PopupSourceToolsBreakDisableAtCursor", "Dis&able Breakpoint at Cursor");
        resourceStrings.put("ResourceEditorPopupNoDeleteErrorLines", "Error lines cannot be deleted from the view");
        resourceStrings.put("PopupSourceToolsBreakDisableAtCursorHint", "Disable breakpoint at the selected line");
        resourceStrings.put("ProjectTitleResourceIdLabel", "Title Id: ");
        resourceStrings.put("PopupWatchDelete", "&Delete");
        resourceStrings.put("ErrorCantRemoveDependant", "Cannot remove '%1'.\n'%2' depends on it.");
        resourceStrings.put("MenuWindowTileVerticalHint", "Tile windows vertically");
        resourceStrings.put("MenuWindowShowPopup", "&Show popup menu");
        // Variable popup list: 15 words in six groups. Expand and Collapse have the accelerators
        // "alt RIGHT" and "alt LEFT". Hex, ExpandArrays and ShowSuper have IsCheck flags.
        // ShowAsString has an Alternate naming two keys.
        resourceStrings.put("PopupVar",
                "Expand Collapse - ShowSource ShowAllocationSource Watch BreakWrite - SaveArrayAsFile SaveToCSV - Hex ExpandArrays ShowSuper - ShowSize ShowAsString ShowToString - MakeThreadCurrent");
        resourceStrings.put("MenuBuildBuildAccelerator", "F7");
        resourceStrings.put("PopupSourceToolsShowDefinitionOfClass", "Show de&finition of '%1'");
        resourceStrings.put("ResourceContentsTitleValues", "Values");
        // Nine words, Tagged1 through Tagged9, with no separators. The built key for Tagged3 is
        // PopupReplaceTagged3, "Tagged Expression 3".
        resourceStrings.put("PopupReplace", "Tagged1 Tagged2 Tagged3 Tagged4 Tagged5 Tagged6 Tagged7 Tagged8 Tagged9");
        resourceStrings.put("PopupKeyMapCopyCol", "Copy Column");
        resourceStrings.put("ErrorIndexOutOfBounds", "Array index %1 is out of bounds.");
        resourceStrings.put("ButtonDisableAll", "D&isable All");
        resourceStrings.put("ErrorBadSubscript", "Array subscript cannot be performed\n.Object has type '%1'.");
        resourceStrings.put("ProjectIntroUrlLabel", "Application Introduction URL:");
        resourceStrings.put("ProjectTypeMIDlet", "MIDlet");
        resourceStrings.put("ButtonYes", "&Yes");
        resourceStrings.put("TitleChooseNewFile", "Choose new file");
        resourceStrings.put("PopupSourceToolsRCSRevertHint", "Revert changes to the selected file");
        resourceStrings.put("MenuViewWorkspaceHint", "The current workspace");
        resourceStrings.put("ErrorSelectSource", "No editor active.  Please click on an editor first.");
        resourceStrings.put("PopupKeyMapClearColumn", "Clear &Column");
        // The ampersand sits inside the quotes, before "new". With %1 = "Foo" the text reads
        // "Break on '&new Foo'".
        resourceStrings.put("PopupBrowserBreakOnNew", "Break on '&new %1'");
        resourceStrings.put("KeyMapEditorPopupConfirmDeleteCell", "Are you sure you want to delete this value? %1");
        resourceStrings.put("PopupWorkspaceRenameHint", "Rename the selected file");
        resourceStrings.put("QuestionSourceControlRunning",
                "Source control commands are running.  Stopping the IDE will not terminate these commands.  Exit anyway?");
        resourceStrings.put("MenuWindowPreviousFileAccelerator", "control shift W");
        resourceStrings.put("ProjectOptionsNoWarn", "Generate no warnings");
        // The \" escapes quote the breakpoint names. The quoted words equal the
        // MenuDebugBreakBeforeGC and MenuDebugBreakAfterGC labels without their ampersands.
        resourceStrings.put("ErrorGCNotAllowedBeforeGC",
                "Cannot perform GC when at a \"Before garbage collection\" breakpoint. Set a breakpoint \"After garbage collection\" and resume execution instead.");
        resourceStrings.put("RecursiveSearchProgress", "Searching ...");
        resourceStrings.put("ECMAScriptProgressTitle", "Running script %1");
        resourceStrings.put("ObjectsLocationTransient", "In Flash (but not Persistent)");
        resourceStrings.put("TitleErrorDialog", "Error - BlackBerry Java Development Environment");
        // Profile popup list: four words in two groups. Refresh and Clear have Hints, as do
        // ProfileSource and ShowSource.
        resourceStrings.put("PopupProfile", "ProfileSource ShowSource - Refresh Clear");
        resourceStrings.put("KeyMapEditorNoKeySet", "A value cannot be set with a blank key");
        // A literal L follows the marker. With %1 = "3000000000" the text reads "Try 3000000000L",
        // the Java long literal form. ErrorNumberTooBigForLong has no suggestion.
        resourceStrings.put("ErrorNumberTooBigForInteger", "Integer too large: Try %1L");
        resourceStrings.put("MenuFileSaveAccelerator", "control S");
        resourceStrings.put("TitleSaveAs", "Save as new file");
        resourceStrings.put("PopupWorkspaceRCSAddFileHint", "Add selected file to source control");
        resourceStrings.put("VarType", "Type");
        resourceStrings.put("OptionsDebugDisplayArrayAsString", "Display byte[] and char[] as String");
        resourceStrings.put("VarValue", "Value");
        resourceStrings.put("BreakpointsNoSource", "No source code");
        resourceStrings.put("MenuEditFind", "&Find...");
        resourceStrings.put("MenuBuildCleanAllHint", "Clean all projects in the current workspace");
        resourceStrings.put("OWNewProjectMidlet", "Midlet");
        resourceStrings.put("ResourceEditorKeyAlreadyExistsError", "Key already exists");
        resourceStrings.put("ButtonRun", "Run");
        resourceStrings.put("OptionsButtonJavadoc", "javadoc");
        resourceStrings.put("SourceNoParms", "[no parms]");
        resourceStrings.put("BookmarksFileLine", "Line: %1");
        resourceStrings.put("ResourceEditorNoKeySet", "A value cannot be set with a blank key");
        resourceStrings.put("PopupObjectsShowReferencePathHint", "Show a reference path from one object to another in the Watches window");
        resourceStrings.put("CallsLine", "Line");
        resourceStrings.put("FileLabelCustomBuildOutput", "Custom build output file");
        resourceStrings.put("CheckBoxOutputFilteringEnable", "Enable output filtering");
        resourceStrings.put("FileProperties", "File Properties");
        resourceStrings.put("MemStatsObjectCount", "# objects");
        resourceStrings.put("TitleBrowseForFile", "Browsing for '%1'");
        resourceStrings.put("MenuViewCoverageHint", "Code coverage analysis");
        resourceStrings.put("TitleFrame", "BlackBerry Java Development Environment");
        resourceStrings.put("InfoErrorWrappedLast", "Wrapped to last error message.");
        resourceStrings.put("ResourceEditorPopupConfirmDelete", "Are you sure you want to delete this value? %1");
        resourceStrings.put("TitleReplaceDialog", "Find/Replace");
        resourceStrings.put("TitleCantFindClassFile", "Cannot find file for class '%1'.");
        resourceStrings.put("PopupWorkspaceWordWorkspace", "Workspace");
        resourceStrings.put("OWAddCommentsLabel", "Would you like comments in the source files?");
        resourceStrings.put("OptionsRCSCheckOutCommand", "Check out:");
        resourceStrings.put("ProcessesVarName", "Process");
        resourceStrings.put("ProfileCount", "Count");
        resourceStrings.put("InfoReplaceCount", "Performed %1 replacements");
        resourceStrings.put("PopupWorkspaceSetActive", "&Activate %1");
        resourceStrings.put("PopupObjectsShowReferencesToRecursive", "Show Recursi&ve References To %1");
        resourceStrings.put("CallsMethod", "Calling Method");
        resourceStrings.put("BookmarksFile", "File");
        resourceStrings.put("ErrorSimMustReset", "Please restart simulator: %1.");
        resourceStrings.put("OptionsButtonXml", "html/xml");
        resourceStrings.put("MenuViewProcessesAccelerator", "alt 1");
        resourceStrings.put("ButtonDeleteAll", "De&lete All");
        resourceStrings.put("MenuViewWatch", "W&atch");
        resourceStrings.put("PopupSourceToolsAutoCompleteHint", "Try to complete the word, field, function at the cursor location");
        resourceStrings.put("InfoBuildGenerateResourceFailed", "Failed to generate resources: %1");
        resourceStrings.put("OptionsDockingBorder", "Docking");
        resourceStrings.put("ErrorMissingIPProxySettings", "The MDS-CS settings are missing.");
        resourceStrings.put("CoverageModules", "modules");
        resourceStrings.put("MenuBuildBuildAllAndRun", "Build All and &Run");
        resourceStrings.put("MenuDebugIntoHint", "Trace one line stepping into calls");
        resourceStrings.put("ObjectsListByProcess", "List by process");
        resourceStrings.put("SourceJavadocDescription", "<description>");
        resourceStrings.put("ErrorCantModifySecure", "The IDE cannot modify state information on a secure handheld.");
        resourceStrings.put("ResourceEditorKeyContainsForbiddenError", "The key contains an invalid character");
        resourceStrings.put("MenuDebugBreakOnAnyNewIsCheck", "yes");
        resourceStrings.put("InfoProjectDeployed", "%1: deployed");
        resourceStrings.put("WorkspaceVendorOverride", "Project Vendor Override:");
        resourceStrings.put("MenuViewByteCode", "VM Byte Code");
        resourceStrings.put("ProjectSubscribeUrlLabel", "Application RSS Subscription URL:");
        resourceStrings.put("ProjectOptionsOptimizePackage", "Optimize package; assume all classes from package in same cod file");
        resourceStrings.put("PopupSourceToolsRCSAddFileHint", "Add file to source control");
        resourceStrings.put("PopupWorkspaceWordProject", "Project");
        resourceStrings.put("MenuWindowNextFileAccelerator", "control W");
        // "shift F9" restarts. The Hint for the same base key says a simulator option must be on,
        // naming that option in escaped quotes.
        resourceStrings.put("MenuDebugRestartAccelerator", "shift F9");
        resourceStrings.put("ButtonProtectClear", "C&lear");
        resourceStrings.put("PopupSourceToolsShowInOutlineAccelerator", "F12");
        resourceStrings.put("ErrorBreakDialogIterationNotInt", "Breakpoint count must be an integer.");
        resourceStrings.put("PopupVarMakeThreadCurrent", "Ma&ke thread current");
        resourceStrings.put("TitleJarChooser", "Open from jar");
        resourceStrings.put("QuestionRCSCheckOut", "%1 is read-only.\nDo you want to check it out?");
        resourceStrings.put("PopupVarExpand", "&Expand");
        // Erase submenu list: Filesystem, NvStore and SDCard give MenuFileEraseFilesystem,
        // MenuFileEraseNvStore and MenuFileEraseSDCard. MenuFileErase has an IsMenu flag.
        resourceStrings.put("MenuFileEraseItems", "Filesystem NvStore SDCard");
        resourceStrings.put("ErrorBadCharConst", "Bad character constant.");
        resourceStrings.put("MenuEditNextBookmark", "Next &Bookmark");
        resourceStrings.put("PopupWorkspaceRemoveHint", "Remove the selected file from the workspace");
        resourceStrings.put("OWAddCommentsNo", "No comments");
        resourceStrings.put("MenuViewLocals", "L&ocals");
        resourceStrings.put("FileCheckBoxDontBuild", "Dependency only. Do not build.");
        resourceStrings.put("TitleConfigJavadoc", "Configure javadoc");
        resourceStrings.put("ErrorMismatchedBrace", "Missing '}'.");
        resourceStrings.put("MenuDebugBreakDisableAtCursor", "Disable Breakpoi&nt at Cursor");
        resourceStrings.put("QuestionProjectModified",
                "The following files have been modified outside the development environment.\nDo you want to reload the workspace?");
        resourceStrings.put("FindLabelFileType", "File types: ");
        resourceStrings.put("AlterResourceCommentLabel", "Comment:");
        resourceStrings.put("ErrorNotId", "Illegal file name '%1'.\nFile name must be a valid Java identifier.");
        resourceStrings.put("QuestionValidateKeyMapKeys",
                "This will search for uses of these keys in Java files.\nThis may take a few minutes. \nAre you sure?");
        resourceStrings.put("MenuDebugBreakOnAnyException", "When any e&xception is thrown");
        resourceStrings.put("OptionsLaunchIPProxy", "Launch Mobile Data System Connection Service (MDS-CS) with simulator");
        resourceStrings.put("ProjectLocalizedResourceUrlLabel", "Application Localized Resource URL:");
        resourceStrings.put("ButtonResourceOption", "Opt&ions ");
        resourceStrings.put("MenuDebugProcessClearTotalCPUHint", "Clear the total CPU statistics in the Processes window");
        resourceStrings.put("OptionsRCSEnable", "Enable source control integration");
        resourceStrings.put("MenuBuildBuildAllAndRunHint", "Build all and launch simulator");
        resourceStrings.put("OptionsRCSAddFileCommand", "Add new file:");
        resourceStrings.put("WorkspaceOptionsLabelDstExtension", "Target file extension:");
        resourceStrings.put("MenuHelpContextAccelerator", "F1");
        resourceStrings.put("MenuFileExtraSettingsOpen", "Open from &Jar...");
        resourceStrings.put("ProjectOptionsOptimize", "Optimize; may hinder debugging or enlarge class file");
        resourceStrings.put("ErrorMustBeLibrary", "Project '%1' depends on '%2'.  '%2' remains as a Library.");
        resourceStrings.put("TitleHeapDump", "Dump heap ");
        // The remaining attempts go in parentheses through %1. TitleEnterPassword is the title
        // form with no count.
        resourceStrings.put("TitleEnterPasswordAttempt", "Enter BlackBerry Smartphone Password (%1 attempts remaining).");
        resourceStrings.put("ProjectOptionsNoConvertPng", "Don't convert image files to png");
        resourceStrings.put("MenuViewRemoteControl", "Remote Control");
        resourceStrings.put("ButtonDontTell", "&Don't show this message again");
        resourceStrings.put("AlterResourceDeleteLabel", "Delete entry");
        resourceStrings.put("OptionsAutoComplete", "Automatically complete field and method names");
        resourceStrings.put("MenuDebugAttachDeviceDefault", "First Item");
        resourceStrings.put("PopupKeyMapCopyAllCells", "Co&py All");
        resourceStrings.put("ObjectsStaticReference", "%1 referenced by '%2'");
        resourceStrings.put("PopupSourceToolsShowInOutlineHint", "Show the nearest source item in the outline view");
        resourceStrings.put("MenuBuildCleanAll", "Clean A&ll");
        resourceStrings.put("ResourceEditorPopupProperties", "Properties");
        resourceStrings.put("ToolTipProfileClear", "Clear profile on simulator");
        resourceStrings.put("PopupFindNonWord", "Not a word character");
        resourceStrings.put("ErrorRCSCommandFailed", "Source control command failed.\n%1");
        resourceStrings.put("OptionsRunningSimulator", "Running Simulator");
        resourceStrings.put("ResourceEditorContentsNoResourceWarning", "Value for resource does not exist");
        resourceStrings.put("OptionsProfilerGeneral", "General");
        resourceStrings.put("AlterResourceVersionLabel", "Version #");
        resourceStrings.put("MenuEditNextAccelerator", "F3");
        resourceStrings.put("MenuDebugAttachSimulatorAccelerator", "control shift 0");
        resourceStrings.put("ResourceEditorMissingItemError", "Missing value for key");
        resourceStrings.put("AskRemoveEncryptionKeyError", "%1 cannot be removed. It is current protecting classes/packages:\n%2");
        resourceStrings.put("PopupKeyMapDeleteCell", "Clear &Value");
        resourceStrings.put("ButtonEdit", "&Edit...");
        resourceStrings.put("TitleStatics", "Static data");
        resourceStrings.put("KeyMapFinderTitle", "Find %1 keys");
        resourceStrings.put("PopupFindZeroOrMore", "0 or More Matches");
        resourceStrings.put("ErrorNoValue", "'%1' has no value.");
        resourceStrings.put("ErrorDuplicateProject", "This workspace already contains a project called '%1'.");
        resourceStrings.put("RdbContentsTitleLocale", "Locale");
        resourceStrings.put("TitleBreakIterationDialog", "Break on iteration");
        resourceStrings.put("VarThreadOwnedBy", "[ thread owning lock: %1 ]");
        resourceStrings.put("MenuFileSaveAllHint", "Save all editors and development environment settings");
        resourceStrings.put("PopupVarShowAsStringHint", "Show more of string value, or show array as string");
        resourceStrings.put("MenuBuildExtraSettingsBuildIgnoreAccelerator", "control shift F7");
        resourceStrings.put("MenuProjectExtraSettingsDeployActiveProjectsToDevice", "De&ploy Active Projects to Device");
        // The ProfileToolTipPercent family: Summary, Call, Item, DebugMethod, DebugMethodOnly and
        // DebugModule, each a plain sentence with no markers.
        resourceStrings.put("ProfileToolTipPercentDebugMethod",
                "Percentage of total execution time spent in this method and methods that it calls");
        resourceStrings.put("ErrorLoadWorkspaceStopped", "Workspace load cancelled.");
        resourceStrings.put("ResourceCmdLineMessageFormatBracesHint", " ");
        resourceStrings.put("TitleLoadingJarFiles", "Loading jar file directories");
        resourceStrings.put("KeyMapEditorPopupConfirmClearVersionAll",
                "Are you sure you want to remove all translation highlighting for\n ALL lines with the key `%1`");
        resourceStrings.put("PopupBrowserSwitchViewAccelerator", "shift F12");
        resourceStrings.put("KeyMapNewIDDialogTitle", "Create New ID for %1");
        resourceStrings.put("ErrorNotPaused", "Cannot perform operation. Application is not paused.");
        resourceStrings.put("MenuBuildConfiguration", "Co&nfiguration...");
        resourceStrings.put("MenuFileEraseNvStore", "Erase &non-volatile storage");
        resourceStrings.put("PopupOutput", "Clear Filter ToggleTimestamps");
        // The two CSV header pieces are stored in reverse order. Header1 ends with ", " and
        // Header2 starts with ", ", so joining Header1, "x" and Header2 gives "module, method, x,
        // count".
        resourceStrings.put("ProfileCSVFileHeader2", ", count");
        resourceStrings.put("ProfileCSVFileHeader1", "module, method, ");
        resourceStrings.put("StatusStartup", "Program started");
        resourceStrings.put("VarThreadDeadlocked", "deadlocked");
        resourceStrings.put("OWTemplateMidletProject", "Template Midlet project");
        resourceStrings.put("MenuViewProfile", "Prof&ile");
        resourceStrings.put("ProfileFlat", "Flat");
        resourceStrings.put("ErrorBadString", "Bad String constant.");
        resourceStrings.put("ErrorBadValue", "The value entered does not match the type of the field being modified.");
        resourceStrings.put("TitleCantFindFile", "Cannot find file");
        resourceStrings.put("OutputDebug", "Debug");
        resourceStrings.put("MenuFileOpen", "&Open...");
        resourceStrings.put("MenuDebugExtraSettingsGoIgnoreHint", "Build projects ignoring dependencies and launch simulator or resume program execution");
        resourceStrings.put("ErrorBadBinary", "Unsupported binary operator");
        resourceStrings.put("ButtonEnd", "&End");
        resourceStrings.put("OWInvalidCharMsg", "File name contains invalid characters");
        resourceStrings.put("WorkspacePackage", "Package/Class:");
        resourceStrings.put("OWProjectMidletTitleChoose", "Midlet Type");
        resourceStrings.put("ErrorRunLevelTooHigh", "Chosen run-level was too high. Run level will be set to %1.");
        resourceStrings.put("MenuDebugBreakSetAtCursor", "Se&t Breakpoint at Cursor");
        resourceStrings.put("MenuDebugAttachDeviceUSBHint", "Attach to running handheld via USB");
        resourceStrings.put("MenuDebugProcessClearHighWater", "&Clear Heap Highwater");
        resourceStrings.put("ErrorCriticalDebugInfoNotFoundRIMMode",
                "No debug information found for module '%1'. Many debugging features will not work properly.");
        resourceStrings.put("MenuFileRecentWorkspaceItems", "");
        resourceStrings.put("MenuWindowTileHint", "Tile windows");
        resourceStrings.put("TitleMemStats", "Memory Statistics");
        // The markers are used in the order %2, %1, then %3 and %4 inside parentheses separated by
        // a comma. With 1 = "A", 2 = "B", 3 = "10" and 4 = "5" it reads "B A (10,5)".
        resourceStrings.put("SourceWindowTitle", "%2 %1 (%3,%4)");
        resourceStrings.put("MenuDebugUpHint", "Show the calling method's context");
        resourceStrings.put("BrowseFields", "fields");
        resourceStrings.put("ProjectTitleLabel", "Title:");
        resourceStrings.put("PopupWorkspaceDependencies", "%1 &Dependencies...");
        resourceStrings.put("TitleCoverage", "Coverage");
        resourceStrings.put("PopupProfileShowSource", "&Show Source");
        resourceStrings.put("OptionsIndentSize", "Tab key indents this amount:");
        resourceStrings.put("InfoProjectUpToDate", "Project '%1' is up to date.");
        resourceStrings.put("ObjectsReferencedByLocal", "Referenced by local");
        resourceStrings.put("MenuDebugAttachDeviceDefaultAccelerator", "control shift U");
        resourceStrings.put("ResourceFindBundle", "Strings not found from %1:");
        resourceStrings.put("OptionsCheckAutoSave", "Auto save enabled");
        resourceStrings.put("KeyMapNewColumnDialogLabel", "Enter new status name (e.g. ALT_SHIFT)");
        resourceStrings.put("OptionsSigningKeys", "Allow access to APIs which require the following keys:");
        resourceStrings.put("MenuBuildBuildSelectedHint", "Build the selected project and projects it depends on");
        resourceStrings.put("RIMCopyright", "(c) ACME, 2003-2004. Confidential and proprietary.");
        resourceStrings.put("KeyMapEditorKeyInvalidError", "Key does not exist in key map header");
        resourceStrings.put("MenuFileSaveHint", "Save the contents of the current editor");
        resourceStrings.put("PopupProfileClearHint", "Clear profile on simulator");
        resourceStrings.put("ObjectStatsCount", "Number of instances");
        resourceStrings.put("InfoBuildCondemn", "condemn %1");
        resourceStrings.put("WorkspaceOptionsLabelSrcExtension", "File extension:");
        resourceStrings.put("MenuDebugOver", "Step &Over");
        resourceStrings.put("InfoBuildErase", "erase %1");
        resourceStrings.put("OptionsDebugExpandArrays", "Fully expand large arrays");
        resourceStrings.put("ErrorBadUnary", "Unsupported unary operator");
        resourceStrings.put("ProjectComboEntryForLabel", "Alternate entry point for:");
        resourceStrings.put("ResourceUpdateMsg", "Updating resources...");
        resourceStrings.put("ToolTipProfileRefresh", "Update profile from simulator");
        resourceStrings.put("MenuDebugHomeAccelerator", "control N");
        resourceStrings.put("TurnKeyMapEditorOnTxt", "Turn on key map editor (in progress)");
        resourceStrings.put("SimOptionRAMHeapSize", "RAM Heap Size");
        resourceStrings.put("PopupWorkspaceAddFile", "Add %2 &to %1 ...");
        resourceStrings.put("ProfileNumberOfMovesToRAM", "Number of objects moved to RAM");
        resourceStrings.put("MenuDebugHome", "Show Ne&xt Statement");
        resourceStrings.put("CoverageFilterDialogText", "Module name filter (regular expression)");
        resourceStrings.put("FindLabelReplace", "Replace with: ");
        resourceStrings.put("ObjectsLocationGrouped", "Grouped");
        resourceStrings.put("LocalsObjectCreated", "Object created:");
        resourceStrings.put("ErrorNoErrors", "There are no build errors.");
        resourceStrings.put("PopupResourceSingleToMultipleHint", "Allows multiple values to be added to the field");
        resourceStrings.put("ResourceCmdLineReconcileAdding", "Adding %1 - %2");
        resourceStrings.put("VarThreadWaitingToEnterObject", "[ acquiring lock for %1 ]");
        resourceStrings.put("CheckBoxFindMatchWord", "Match &whole word only");
        resourceStrings.put("MenuDebugAttachSimulator", "&Simulator");
        resourceStrings.put("OutputBuild", "Build");
        resourceStrings.put("InfoFindInFilesStart", "Searching for \"%1\" ...");
        resourceStrings.put("MenuViewBreakpoints", "B&reakpoints");
        resourceStrings.put("MenuFileOpenWorkspace", "Open &Workspace...");
        resourceStrings.put("MenuEditReplace", "Rep&lace...");
        resourceStrings.put("OptionsSigningHost", "Proxy host:");
        resourceStrings.put("ButtonBack", "Bac&k");
        resourceStrings.put("MenuDebugProcessItems", "ClearHighWater ClearTotalAllocations ClearTotalCPU");
        resourceStrings.put("OptionsWizardTitleFiles", "Files");
        resourceStrings.put("MemStatsObjects", "Object Handles");
        resourceStrings.put("TitleEditorMacros", "Editor macros");
        resourceStrings.put("KeyMapEditorKeyAlreadyExistsError", "Key already exists");
        resourceStrings.put("PopupWorkspaceRCSRevert", "&Revert %1");
        resourceStrings.put("NoneOptionText", "Default");
        resourceStrings.put("MemStatsName", "Memory Statistic");
        resourceStrings.put("PopupWorkspaceView", "&View...");
        // The long description that goes with the label OptionsLoadDebugInfoOnStartup. Both are
        // stored separately with no markers.
        resourceStrings.put("OptionsLoadDebugInfoOnStartupDescription",
                "The following option populates the workspace view with all available debug information. This slows down IDE start-up time, but it enables browsing and auto-complete on classes outside of the current workspace.");
        resourceStrings.put("MenuHelpIDE", "&IDE Help");
        resourceStrings.put("WorkspaceDisplayOptionsTab", "Display");
        resourceStrings.put("TitleEventLog", "Event Log");
        resourceStrings.put("GeneralPropertiesDialogTitle", "Resource Editor Options ");
        resourceStrings.put("ProjectCLDCArgsLabel", "Argument passed to \"static public void main(String args[])\":");
        resourceStrings.put("QuestionSaveWorkspace", "Workspace '%1' has been modified.\nSave changes?");
        resourceStrings.put("PopupVarCollapseAccelerator", "alt LEFT");
        resourceStrings.put("WorkspaceDefineOptNull", "[run preprocessor]");
        resourceStrings.put("KeyMapPropertiesPackageLabel", "Key Map package (ex. com.myco.foo)");
        resourceStrings.put("MenuViewObjectsHint", "A list of all instantiated objects");
        resourceStrings.put("MenuFileOpenWorkspaceHint", "Open an existing workspace");
        resourceStrings.put("MenuDebugBreakNow", "Break &Now");
        resourceStrings.put("MenuViewCallsHint", "Calling methods");
        resourceStrings.put("MenuEditToggleView", "To&ggle view");
        resourceStrings.put("PopupFindDigit", "Digit");
        resourceStrings.put("ErrorNotRunning", "Application is not running.");
        resourceStrings.put("ErrorNotAMethod", "Not a method '%1'");
        resourceStrings.put("PopupObjectsShowReferencePathTo", "to %1");
        resourceStrings.put("ConnectTrying", "Attempting to connect to VM");
        resourceStrings.put("ObjectsStatus", "Status");
        resourceStrings.put("ErrorNullName", "Illegal file name '%1'.\nNull name is not allowed.");
        resourceStrings.put("ButtonReplace", "&Replace");
        resourceStrings.put("ErrorNotBuilding", "No build is in progress");
        resourceStrings.put("OptionsDebugShowSuper", "Show superclass fields when expanding an object");
        resourceStrings.put("QuestionRemoveDependencies",
                "This project is a library. Other projects may depend on this library. If you continue it will remove dependency information, do you wish to continue?");
        resourceStrings.put("ButtonResourceMarkAll", "Mark all correct");
        resourceStrings.put("MenuDebugBreakExtraSettingsOnModuleLoad", "On a&pplication load");
        resourceStrings.put("EditorDialogWhenITypeThis", "When I type:");
        resourceStrings.put("PopupFindTaggedExpressionHint", "Match and tag a grouped expression");
        resourceStrings.put("MenuEditPasteAccelerator", "control V");
        resourceStrings.put("ProfileToolTipPercentItem", "Percentage of total execution time spent in this item");
        resourceStrings.put("WorkspaceDirectory", "Create in this directory:");
        resourceStrings.put("ErrorRCSFailed", "Source control operation failed.\nSee output window for details.");
        resourceStrings.put("OWNewUnknownFile", "Other");
        resourceStrings.put("KeyMapNewRowDialogAlreadyExists", "The key code %1 already exists in this group.");
        resourceStrings.put("MenuBuildBuildAndRunHint", "Build active and launch simulator");
        resourceStrings.put("ErrorCantDebugRelease", "Internal IDE cannot debug release simulator.");
        resourceStrings.put("MenuEditFindInFilesHint", "Find a string in a group of files");
        resourceStrings.put("ErrorInvalidKeyFile", "Invalid key file '%1'.");
        resourceStrings.put("PopupKeyMapPasteRowHint", "Replace existing row values with copied row values");
        resourceStrings.put("MenuDebugContinueAccelerator", "control F5");
        // Workspace popup list: 17 words in seven groups. SetActive and FindInFiles have Alternate
        // keys naming SetInactive and StopFindInFiles. Many labels carry %1, and NewFile, AddFile
        // and FindInFiles also use %2. PopupWorkspaceWordFile, Folder, Project and Workspace are
        // separate one-word entries.
        resourceStrings.put("PopupWorkspace",
                "Build Clean SetActive - FindInFiles NewFile AddFile - RCSCheckOut RCSAddFile RCSRevert - Rename Remove - View Properties Dependencies - CollapseAll - PackageClassProtection GenerateALX");
        resourceStrings.put("MenuBuildExtraSettingsBuildIgnore", "Build &Ignoring dependencies");
        resourceStrings.put("ProjectTitleResourceBundleLabel", "Resource Bundle: ");
        resourceStrings.put("ProtectKeyTitle", "%1 (%2, %3)");
        resourceStrings.put("ObjectsLocationRAM", "In RAM");
        resourceStrings.put("WorkspaceNoPackage", "[no package]");
        resourceStrings.put("WorkspaceNoKey", "Class access requires signature with key '%1'.");
        resourceStrings.put("ResourceCmdLineNoWorkspace", "Could not find workspace");
        resourceStrings.put("ResExNumberEntriesDiffer", "(String Arrays: Number of entries differ)");
        resourceStrings.put("ErrorCouldNotFindSimConf", "Could not load simulator configuration information.");
        // The tier choices are put from 7 down to 0, with other entries between them. Only
        // ProjectStartupTier7 and ProjectStartupTier0 have explanations in parentheses.
        resourceStrings.put("ProjectStartupTier7", "7 (Last; 3rd party apps only)");
        resourceStrings.put("ProjectStartupTier6", "6");
        resourceStrings.put("ProjectStartupTier5", "5");
        resourceStrings.put("PopupCalls", "ShowSource");
        resourceStrings.put("ProjectStartupTier4", "4");
        resourceStrings.put("ProjectStartupTier3", "3");
        resourceStrings.put("ErrorSearchStringNotFound", "Search string not found.");
        resourceStrings.put("ProjectStartupTier2", "2");
        // Reports an id that is too long through %1. KeyMapNewIDDialogLabel asks for a four-digit
        // id.
        resourceStrings.put("KeyMapNewIDDialogIDTooLong", "The id %1 was is too long.");
        resourceStrings.put("ProjectStartupTier1", "1");
        resourceStrings.put("ProjectStartupTier0", "0 (First; Runtime code only)");
        resourceStrings.put("PopupVarBreakWriteHint", "Break when selected item is modified during program execution");
        resourceStrings.put("PopupFindNonWhiteSpace", "Not a White Space character");
        resourceStrings.put("ErrorProfileNameMayNotBe", "A profile may not be called '%1'.");
        resourceStrings.put("MenuWindowPreviousFileHint", "");
        resourceStrings.put("ObjectsForwardTip", "Move forward in history");
        resourceStrings.put("PopupSourceToolsRCSRevert", "Revert %1");
        resourceStrings.put("ProjectOptionsDeprecation", "Output source locations where deprecated APIs are used");
        resourceStrings.put("QuestionKeyMapEditorOpenAsText",
                "This key map file does not have an associated header file.\nOpen file in a text editor?");
        resourceStrings.put("MenuDebugBreakOnAnyExceptionIsCheck", "yes");
        resourceStrings.put("PopupObjectStatsToObjectWindow", "&Show in objects window");
        resourceStrings.put("BreakpointsCondition", "Condition");
        resourceStrings.put("MemStatsObjectSize", "Bytes in use");
        resourceStrings.put("OptionsFontTestLines",
                "How quickly daft jumping zebras vex!\n0123456789...\n Unico\u0332de <\u00e9 E\u0332 \u00e0 \u0150 \u3360 \u3300 \u6587 \u5b57 \u5217>\n");
        resourceStrings.put("MenuWindowNextFile", "Ne&xt File");
        resourceStrings.put("RdbContentsReloading", "Reloading: %1");
        resourceStrings.put("OWProjectNameLabel", "Project name:");
        resourceStrings.put("OptionsButtonResourceSelectionLine", "Selection line");
        resourceStrings.put("MenuWindowTile", "&Tile");
        resourceStrings.put("ProjectIconFilesLabel", "Icon files");
        resourceStrings.put("MenuFileExtraSettingsWorkOfflineHint", "Do not attempt to load debug info from the network");
        resourceStrings.put("PopupVarSaveArrayAsFile", "Save arra&y contents to file");
        resourceStrings.put("InfoGeneratedFile", "%1 was generated.");
        resourceStrings.put("ObjectsRef", "Object");
        resourceStrings.put("MenuHelpAbout", "A&bout...");
        resourceStrings.put("KeyMapChangeRowIDAlreadyExists", "The id %1 is already used for another key code.");
        resourceStrings.put("ButtonKeyMapGroup", "New Symbol &Group");
        resourceStrings.put("TitleAddFile", "Add files to %1");
        resourceStrings.put("PopupSourceToolsBreakDisableAtCursorAccelerator", "control F9");
        resourceStrings.put("MenuEditPrevious", "Pre&vious");
        resourceStrings.put("OptionsDebugCloseDebugOpenedSource", "Close unmodified editors opened by single stepping");
        resourceStrings.put("MenuDebugUp", "U&p");
        resourceStrings.put("ButtonYesToAll", "Yes to &all");
        resourceStrings.put("OptionsDebugDefaultHex", "Display integer and long values as hex");
        resourceStrings.put("ErrorMultipleCodeAtCursor", "The current line maps to multiple sections of code");
        resourceStrings.put("ErrorBadBookmark", "Bookmark names may not contain '%1'.");
        resourceStrings.put("ObjectsAdded", "Objects Added: %1");
        resourceStrings.put("AutoCompleteNeedsSigning2", "Signing preferences may be changed using \"Edit/Preferences/Code Signing\"");
        // A one-word list. RemoteControl also appears in Windows and DebugWindows and has
        // TitleRemoteControl and MenuViewRemoteControl entries.
        resourceStrings.put("ExtraWindows", "RemoteControl");
        // The two signing notes are stored as separate keys, AutoCompleteNeedsSigning1 with a
        // marker and AutoCompleteNeedsSigning2 without one.
        resourceStrings.put("AutoCompleteNeedsSigning1", "Class requires signing with \"%1\"");
        resourceStrings.put("PopupSourceToolsBookmarkAtCursorSetAccelerator", "control K");
        resourceStrings.put("SimOptionFileSystemSize", "File System Size");
        resourceStrings.put("MenuViewBookmarksHint", "Bookmarks window");
        resourceStrings.put("PopupVarMakeThreadCurrentHint", "Change context to reflect the selected thread");
        resourceStrings.put("ErrorBuildInProgress", "A build is in progress.");
        resourceStrings.put("PopupCallsShowSourceHint", "Show source code at return address");
        resourceStrings.put("PopupFindHexNumberHint", "Match a Hexadecimal Number");
        resourceStrings.put("MenuDebugProcessClearTotalCPU", "&Clear Total CPU");
        resourceStrings.put("ProfileToolTipPercentCall", "Percentage of total running time spent in this call");
        resourceStrings.put("TitleParsingFiles", "Parsing Java files ...");
        resourceStrings.put("ProfileToolTipPercentDebugMethodOnly", "Percentage of total execution time spent in this method only");
        resourceStrings.put("OptionsRCSRevertCommand", "Revert changes:");
        resourceStrings.put("OptionsCheckWorkspaceBareProjects", "Do not display project folders (requires workspace reload)");
        resourceStrings.put("PopupVarShowSize", "Show Reachable Si&ze");
        resourceStrings.put("ButtonForward", "F&orward");
        resourceStrings.put("PopupFindBeginningOfLine", "Beginning of Line");
        resourceStrings.put("InfoBuildCwd", "cd %1");
        // Two lines split by \n, previous value in %1 and current value in %2.
        resourceStrings.put("RdbContentsReplace", "Replacing previous value: %1\nWith current value: %2");
        resourceStrings.put("MenuBuildConfigurationHint", "Choose build configuration (a set of active projects)");
        resourceStrings.put("ButtonProfileRefresh", "&Refresh");
        resourceStrings.put("KeyMapBundleError", "Key Map bundle is null.");
        resourceStrings.put("PopupVarShowMoreString", "Show more of str&ing");
        resourceStrings.put("MenuEditFindInFiles", "F&ind in Files...");
        resourceStrings.put("OptionsAutoCompleteSuper", "Search superclass when completing field and method names");
        resourceStrings.put("StatusInterrupt", "Interrupted");
        resourceStrings.put("MenuWindowTileHorizontal", "Tile Hori&zontally");
        resourceStrings.put("OptionsSigningBorder", "Code signing");
        resourceStrings.put("ErrorEvlNot4Chars", "EventLogger code must be exactly 4 characters.");
        resourceStrings.put("MenuWindowCloseHint", "Close the selected window");
        resourceStrings.put("WorkspaceOutline", "Outline");
        resourceStrings.put("ButtonAutoSearch", "&Search...");
        resourceStrings.put("ObjectsIncludeInstances", "Include all instances");
        resourceStrings.put("ColorResourceEditorOptionsTab", "Resource Editor");
        resourceStrings.put("PopupBookmarksShowSourceHint", "Show source code at the selected bookmark");
        resourceStrings.put("MenuFileRecentWorkspaceIsMenu", "yes");
        resourceStrings.put("ResourceCmdLineRootWarning", "Warning. Values in root resource.");
        // File menu list: 17 words in six groups. Recent, RecentWorkspace and Erase have IsMenu
        // flags, and ExtraSettingsWorkOffline has an IsCheck flag. Sixteen of the labels carry an
        // ampersand, on the letters N, O, J, C, A, S, I, L, P, W, V, K, E, R, F and X. No letter
        // repeats; only "Work Offline" has none.
        resourceStrings.put("MenuFileItems",
                "New Open ExtraSettingsOpen Close CloseAll Save SaveAs SaveAll - NewWorkspace OpenWorkspace SaveWorkspace CloseWorkspace - Recent RecentWorkspace - Erase - ExtraSettingsWorkOffline - Exit");
        resourceStrings.put("WorkspaceImportsLabel", "Imported jar files:");
        resourceStrings.put("ErrorMalformedSearchString", "Malformed search string.");
        resourceStrings.put("MenuDebug", "&Debug");
        resourceStrings.put("ErrorNoBuildWhileLoading", "Cannot build while class information is being loaded.");
        resourceStrings.put("ProjectVersionLabel", "Version:");
        resourceStrings.put("FindLabelAllProjects", "All Projects");
        resourceStrings.put("ResourceEditorLocaleDoesNotExist", "Original locale doesn't exist!");
        resourceStrings.put("TitleObjectsLoadObjects", "Loading objects");
        resourceStrings.put("PopupSourceToolsMatchBraceHint", "Match parenthesis (), braces {} or brackets []");
        resourceStrings.put("MenuBuildExtraSettingsBuildIgnoreHint", "Build all active projects ignoring inter-project dependencies");
        resourceStrings.put("MenuBuildBuildAllAccelerator", "alt F7");
        resourceStrings.put("StatusBeforeGC", "Garbage collect starting");
        resourceStrings.put("MenuDebugAttachDeviceIsMenu", "yes");
        resourceStrings.put("MenuEditCutHint", "");
        resourceStrings.put("MenuViewProfileHint", "An execution profiler");
        resourceStrings.put("MenuDebugBreakEnableAll", "&Enable All");
        // The non-"All" form of KeyMapEditorPopupConfirmDeleteKeyCodeAll. It has the marker after
        // the question but no line break.
        resourceStrings.put("KeyMapEditorPopupConfirmDeleteKeyCode",
                "Are you sure you want to delete all values with this key code? %1");
        resourceStrings.put("MenuWindowListHint", "List windows");
        resourceStrings.put("ProjectOptionsRIM", "ACME");
        resourceStrings.put("DangerousWaitHolding", "While holding lock on %1: %2");
        resourceStrings.put("MenuEditGoto", "&Goto Line...");
        resourceStrings.put("PopupVarSaveToCSVHint", "Saves window contents to csv file");
        resourceStrings.put("TitleOpenHtml", "View HTML file");
        resourceStrings.put("ResourceFindAllInUse", "All resources in %1 are in use.");
        resourceStrings.put("PopupBreakpointsExtraSettingsOnModuleLoad", "On a&pplication load");
        resourceStrings.put("OptionsCacheNetworkFiles", "Cache all network debug files");
        // Alternate entry naming PopupSourceToolsBreakDisableAtCursor. Both that entry and
        // PopupSourceToolsBreakEnableAtCursor carry "control F9".
        resourceStrings.put("PopupSourceToolsBreakEnableAtCursorAlternate", "PopupSourceToolsBreakDisableAtCursor");
        resourceStrings.put("MenuBuildSigToolHint", "Launch a tool to request code file signatures");
        resourceStrings.put("ProfileNoSource", "No source");
        resourceStrings.put("ErrorCantParseJava", "Cannot find any Java class definitions in that file.");
        resourceStrings.put("FileCheckBoxDontDepend", "Build only. Do not generate dependency information in makefile.");
        resourceStrings.put("MenuEditAddBookmarkAccelerator", "control K");
        resourceStrings.put("TitleEvalDialog", "Enter expression");
        resourceStrings.put("ButtonSelectAll", "&Select all");
        resourceStrings.put("ShortCutVariables", "All Variable Windows");
        resourceStrings.put("RemoteControlNotSupported", "Remote control not supported. Device software too old.");
        resourceStrings.put("PopupWatch", "Add Delete DeleteAll");
        resourceStrings.put("ErrorInfoMismatch", "Bad debug information: %1(%2) - %3(%4)");
        resourceStrings.put("ButtonProfileSave", "&Save");
        resourceStrings.put("EditResourceTab", "Resources");
        resourceStrings.put("PopupResourcePropertiesHint", "Detailed view of resource");
        resourceStrings.put("PopupResourceDeleteRowFromAll", "Delete Value from &All");
        resourceStrings.put("QuestionGotoLine", "Goto line number");
        resourceStrings.put("TitleProjectDependencies", "Project dependencies");
        resourceStrings.put("TitleJDWPPortNotOpen", "Cannot open port");
        resourceStrings.put("MenuDebugProcessClearTotalAllocationsHint", "Clear the total allocations statistics in the Processes window");
        resourceStrings.put("ResourceContentsTitleBundle", "Bundle Name");
        resourceStrings.put("KeyMapChangeRowDialogBlankName", "A key code cannot be blank.");
        resourceStrings.put("PopupSourceToolsStringToLong", "Con&vert '%1' to long");
        resourceStrings.put("PopupSourceToolsBookmarkAtCursorRemove", "Remove Bookmar&k");
        // Two \n breaks split the notice into three lines, with the id as %1 in the first.
        resourceStrings.put("KeyMapExperimentalIdInDefault",
                "You have chosen to use an id %1 for this file which exists in the default mapping,\nthis will cause problems if you try to sync this file to the defaults.\nDo you want to continue using this id? ");
        resourceStrings.put("PopupKeyMapClearRow", "Clear &Row");
        resourceStrings.put("PopupFindNonWordBoundaryHint", "Match a boundary that is not a word boundary");
        resourceStrings.put("CoverageSource", "source");
        resourceStrings.put("ButtonDeleteProfile", "Delete");
        resourceStrings.put("TitleProcessesUpdate", "Processes : %1");
        resourceStrings.put("MenuViewStack", "VM Stack");
        resourceStrings.put("ObjectsPersistent", "Persistent");
        // The marker is inside parentheses padded with spaces. With %1 = "PIN1" the text reads
        // "&USB ( PIN1 )".
        resourceStrings.put("MenuDebugAttachDeviceUSB", "&USB ( %1 )");
        resourceStrings.put("RCSAddFileOptionsTab", "Add file");
        resourceStrings.put("ErrorNoCode", "Class '%1' contains no code.");
        resourceStrings.put("PopupSourceToolsStringToLongHint", "Replaces the selected item with a hashed long key value");
        resourceStrings.put("PopupSourceToolsHome", "&Show Next Statement");
        resourceStrings.put("OptionsMirrorNone", "<none>");
        resourceStrings.put("OptionsRCSMakeWritableIfCheckoutFails", "Silently make file read-write if checkout command fails");
        resourceStrings.put("KeyMapChangeRowDialogTitle", "Rename Key Code");
        resourceStrings.put("AltTitleFrame", "BB Java Development Environment");
        resourceStrings.put("MenuDebugStopAccelerator", "shift F5");
        resourceStrings.put("PopupKeyMapPasteColHint", "Replace existing column values with copied column values");
        resourceStrings.put("ProfileDetail", "Details");
        resourceStrings.put("PopupSourceToolsPaste", "&Paste");
        resourceStrings.put("MenuHelpContext", "&Help");
        resourceStrings.put("MenuDebugBreakAtCursor", "&Toggle Breakpoint at Cursor");
        resourceStrings.put("ErrorBadOperand", "Operand type not supported for '%1' operator");
        resourceStrings.put("ThreadsCurrent", "Current");
        resourceStrings.put("ResourcesChooseLocalesToTranslate", "Choose languages to translate:");
        resourceStrings.put("MenuBuild", "&Build");
        resourceStrings.put("OptionsReuseSimulator", "Reuse simulator");
        resourceStrings.put("WorkspaceOptionsLabelRule", "Build rule (eg: copy $srcfile $dstfile)");
        resourceStrings.put("PopupSourceToolsCutHint", "Cut selected text to clipboard");
        resourceStrings.put("PopupEventLog", "ShowSource");
        resourceStrings.put("StatusIdle", "Idle");
        resourceStrings.put("TitleObjects", "Objects");
        resourceStrings.put("ErrorNoSearchString", "No current search string.");
        resourceStrings.put("ProfileCallers", "Callers");
        resourceStrings.put("AlterResourceDialogEditButton", "&Edit");
        resourceStrings.put("KeyMapNewRowDialogLabel", "Enter new key code name (e.g. VK_A)");
        resourceStrings.put("ProjectAlxImportsLabel", "Imported alx files:");
        resourceStrings.put("PopupWorkspacePackageClassProtection", "Package/Class Protection ...");
        resourceStrings.put("ObjectStatsName", "Object Statistics");
        resourceStrings.put("TitleCreateProject", "Create new project in %1");
        resourceStrings.put("ErrorBadIndentSize", "Invalid indent size specified");
        resourceStrings.put("ObjectsNumObjects", "%1 objects.");
        resourceStrings.put("ConfigJavadocMethodTextDescription", "Additional text for methods:");
        resourceStrings.put("SourceToolTipCtrlClick", "[ ctrl+click for popup ]");
        resourceStrings.put("ColorEditorOptionsTab", "Text Editor");
        resourceStrings.put("InfoHeapDumpProcessingClasses", "Processing Class Definitions");
        resourceStrings.put("ErrorNoPreviousSearch", "No previous search.");
        resourceStrings.put("MenuViewBreakpointsHint", "All breakpoints");
        resourceStrings.put("MenuFileEraseIsMenu", "yes");
        // The marker names the kind of directory. With %1 = "x" the text reads "Directory for x:".
        resourceStrings.put("ProjectNativeDefinesLabel", "Directory for %1:");
        resourceStrings.put("PopupResourceCopyAll", "Co&py All");
        resourceStrings.put("WizardProjectPanelName", "Project Wizard title");
        resourceStrings.put("QuestionSaveDependencies", "Save changes to '%1' dependencies?");
        resourceStrings.put("KeyMapPropertiesPanel", "Panel help ID");
        resourceStrings.put("PopupReplaceTagged9Hint", "Replace with the text matched by the ninth tagged expression");
        resourceStrings.put("ErrorNoAllocPersistent", "Object is persistent");
        resourceStrings.put("PopupFindHexNumber", "Hexadecimal Number");
        resourceStrings.put("PopupWorkspaceSetActiveAccelerator", "control T");
        resourceStrings.put("MenuEditPreviousHint", "Find the previous occurrence of the last string searched for");
        resourceStrings.put("RdbContentsAddedFile", "Added File: %1");
        resourceStrings.put("MenuProjectPackageClassProtection", "Package/Class Protection ...");
        resourceStrings.put("TitleBookmarks", "Bookmarks");
        resourceStrings.put("ButtonShortCutClear", "C&lear");
        // Differs from PopupSourceToolsShowDefinitionOfClass only in the marked letter: "d" here,
        // "f" there. Both are words of the PopupSourceTools list.
        resourceStrings.put("PopupSourceToolsShowDefinition", "Show &definition of '%1'");
        resourceStrings.put("ErrorNotIntegral", "%1 operation must not have %2 operands.");
        resourceStrings.put("MenuDebugGo", "&Go");
        resourceStrings.put("PopupSourceToolsShowDefinitionOfClassHint", "Find the definition of a class, field, method or variable");
        resourceStrings.put("PopupBrowserShowDefinitionHint", "Show source code where item is defined");
        resourceStrings.put("MenuViewLocalsAccelerator", "alt 4");
        resourceStrings.put("OWResourceProjectPreferredLang", "Enter ISO code for original language");
        resourceStrings.put("MenuDebugBreakEnableAllHint", "Enable all breakpoints");
        resourceStrings.put("ObjectsReferencesTo", "%1 objects referencing %2.");
        resourceStrings.put("NewProfileDialogMsg", "Create new simulator profile");
        resourceStrings.put("ErrorInBuild", "Error while building project");
        resourceStrings.put("KeyMapEditorKeyContainsReservedError", "The key cannot be a reserved word");
        resourceStrings.put("MenuEditPreviousMessage", "Previ&ous Message");
        resourceStrings.put("OWNewProjectLib", "Library");
        resourceStrings.put("PopupFindNonDigit", "Not a digit");
        resourceStrings.put("VarLiveMonitor", "Periodic update");
        resourceStrings.put("PopupReplaceTagged6Hint", "Replace with the text matched by the sixth tagged expression");
        resourceStrings.put("SimulatorGeneralOptionsTab", "General");
        resourceStrings.put("ObjectsFrom", "From:");
        resourceStrings.put("MenuDebugGC", "&GC");
        resourceStrings.put("TitleDirectoryChooser", "Choose a directory");
        resourceStrings.put("QuestionMultipleInstance", "Another instance of the IDE is already running.\nStart anyway?");
        resourceStrings.put("OptionsMinimizeOnLaunch", "Minimize when launching simulator");
        resourceStrings.put("TitleLocks", "Locks");
        resourceStrings.put("ProjectResourcesLabel", "Class containing resources:");
        resourceStrings.put("KeyMapNewIDDialogDefaultToo", "Make id the default for the key code %1.");
        resourceStrings.put("MenuEditNextMessageAccelerator", "F4");
        resourceStrings.put("PopupObjectsShowCodeOrStaticHint", "Show the code or static referencing the object");
        resourceStrings.put("ButtonDelete", "&Delete");
        resourceStrings.put("PopupSourceToolsMatchBrace", "&Match bracket");
        resourceStrings.put("PopupWorkspaceViewHint", "View the file using the associated viewer program for the file type");
        resourceStrings.put("MenuWindowNextFileHint", "");
        resourceStrings.put("MenuDebugExtraSettingsDebugStateDump", "Debug Java State Dump");
        resourceStrings.put("ProjectOutputFileNameLabel", "Output file name:");
        resourceStrings.put("MenuViewThreads", "&Threads");
        resourceStrings.put("QuestionEnsureFontSetDefault", "This will set all windows to use the system default fonts in the IDE.\n Are you sure?");
        resourceStrings.put("UnknownKey", "Unknown key");
        resourceStrings.put("ErrorNotValue", "Value cannot be modified.");
        resourceStrings.put("TitleNewJavaFileTemplate", "Template for new Java files");
        resourceStrings.put("ObjectsType", "Type:");
        resourceStrings.put("ObjectsLocationNonCode", "Non-Code Objects");
        resourceStrings.put("MenuProjectAddFileHint", "Add an existing file to the currently selected project");
        resourceStrings.put("ToolTipProfileOptions", "Profiler options");
        // Reference-path fragments: PopupObjectsShowReferencePathTo ("to %1") and this one ("from
        // %1 to %2"). PopupObjectsShowReferencePath ("Show path %1") has a single marker.
        resourceStrings.put("PopupObjectsShowReferencePathFromTo", "from %1 to %2");
        resourceStrings.put("MenuEditNextMessage", "Ne&xt Message");
        resourceStrings.put("ProjectDirectory", "Create project in this directory:");
        resourceStrings.put("TitleCreateWorkspace", "Create workspace");
        resourceStrings.put("BreakpointsIteration", "Iteration");
        resourceStrings.put("ProjectDescriptionLabel", "Description:");
        resourceStrings.put("VarHeapSize", "Heap size");
        resourceStrings.put("PopupReplaceTagged3Hint", "Replace with the text matched by the third tagged expression");
        resourceStrings.put("MenuDebugBreakClearAtCursor", "Dele&te Breakpoint at Cursor");
        resourceStrings.put("PopupSourceToolsBreakEnableAtCursor", "En&able Breakpoint at Cursor");
        resourceStrings.put("MenuDebugAttachDevice", "&Handheld");
        resourceStrings.put("StatusStep", "Single stepped");
        resourceStrings.put("MenuDebugContinueHint", "Continue last trace command.  Use when unexpected breakpoint hit while tracing.");
        resourceStrings.put("ResourceEditorEditLineBlankError", "New resource keys cannot be blank.");
        resourceStrings.put("MenuWindowCascade", "C&ascade");
        resourceStrings.put("MemStatsPersist", "Persistent objects (flash)");
        resourceStrings.put("TitleEnterPassword", "Enter BlackBerry Smartphone Password");
        resourceStrings.put("LanguageResourceIntroTab", "Resource");
        resourceStrings.put("PopupVarExpandAccelerator", "alt RIGHT");
        resourceStrings.put("PopupCallsShowSource", "Show So&urce");
        resourceStrings.put("OptionFontSize", "Size");
        resourceStrings.put("OptionsColoursForResourceEditor", "Resource editor highlighting colors");
        resourceStrings.put("PopupWorkspaceSetInactiveHint", "Dectivate the selected project (do not build by default)");
        resourceStrings.put("OWFileNameLabel", "File name:");
        resourceStrings.put("ResourceCmdLineArgsTooShort", "Not enough arguments.");
        resourceStrings.put("PopupWatchAddAccelerator", "INSERT");
        resourceStrings.put("OptionsShortCutBorder", "Short cuts");
        resourceStrings.put("RCCouldNotCompile", "Could not compile:");
        resourceStrings.put("SimulatorTitle", "BlackBerry Simulator");
        resourceStrings.put("PopupWorkspaceRCSCheckOut", "Check Out %1");
        resourceStrings.put("BreakpointsClass", "Class");
        resourceStrings.put("MenuWindowCloseOutputHint", "Close the output window");
        resourceStrings.put("ResourceCmdLineHotkeyConflicts", "  <%1> with value <%2> conflicts with <%3>");
        resourceStrings.put("ProfileGCFull", "Full");
        resourceStrings.put("ErrorBreakLost", "One or more breakpoints cannot be set and have been deleted.\nExecution will now stop.");
        resourceStrings.put("MenuDebugBreakEnableAtCursor", "E&nable Breakpoint at Cursor");
        resourceStrings.put("MenuDebugRunToCursorHint", "Run until the current line in the current editor is executed");
        resourceStrings.put("ErrorAllFilesAlreadyInProject", "All selected files are already contained in the project.");
        resourceStrings.put("PopupKeyMapDeleteCellFromAllHint", "Remove entry from all key maps");
        resourceStrings.put("QuestionAskRemoteIP", "Remote IP address");
        resourceStrings.put("KeyMapEditorContentsTabHeader", "Header");
        resourceStrings.put("ButtonAddISOCode", "Add ->");
        resourceStrings.put("MenuHelpContextHint", "Show help on the selected item");
        resourceStrings.put("RIMAdvancedOptions", "ACME Advanced Options");
        resourceStrings.put("PopupProfileProfileSource", "&Profile Source");
        resourceStrings.put("ErrorCorruptPropertyFile", "'%1' cannot be read. File may be corrupt.");
        resourceStrings.put("InfoBuildUnCondemn", "reprieve %1");
        resourceStrings.put("BookmarksColumn", "Column");
        resourceStrings.put("MenuWindowToFileHint", "Print the contents of the selected window to a text file");
        resourceStrings.put("DangerousWaitOn", "Waiting on %1: %2");
        resourceStrings.put("QuestionUpdateResourceKeys", "This will update resources from the resource db file. Are you sure?");
        resourceStrings.put("PopupEventLogShowSource", "Show So&urce");
        resourceStrings.put("OWNewHtmlFile", "Html");
        resourceStrings.put("OptionsFileSystem", "File System");
        resourceStrings.put("PopupWorkspaceCollapseAll", "C&ollapse All");
        resourceStrings.put("WorkspaceLoadOptionsTab", "Loading");
        // "control K" again, the same as for the Set half of this Alternate pair and
        // MenuEditAddBookmarkAccelerator.
        resourceStrings.put("PopupSourceToolsBookmarkAtCursorRemoveAccelerator", "control K");
        resourceStrings.put("ErrorCantConnectBadPassword", "Unable to connect.  Invalid password entered.");
        resourceStrings.put("ResourceEditorPopupConfirmDeleteAll", "Are you sure you want to delete this value from ALL resources? %1");
        resourceStrings.put("PopupResourceResourceLineDoesNotExistMsg", "This resource line does not exist");
        resourceStrings.put("OWWrkNameLabel", "Workspace name:");
        resourceStrings.put("ProfileToolTipPercentDebugModule", "Percentage of total execution time spent in this module");
        resourceStrings.put("ButtonKeyMapShowSymbols", "Edit Sy&mbols");
        resourceStrings.put("OptionsDockingLabel", "Docking windows:");
        resourceStrings.put("AskRemoveEncryptionKeyMsg", "Are you sure you want to remove the key?");
        resourceStrings.put("MenuEditReturnToLastLocation", "Return to La&st Location");
        resourceStrings.put("TitleBreakpoints", "Breakpoints");
        resourceStrings.put("BrowseConstructors", "constructors");
        resourceStrings.put("PopupObjectsShowReferenceHint", "Show the code or static referencing the object");
        resourceStrings.put("MenuEditGotoHint", "Goto a line number within the currently selected window");
        resourceStrings.put("KeyMapEditorLocaleDoesNotExist", "Original locale doesn't exist!");
        resourceStrings.put("MenuEditAddBookmarkHint", "Add a bookmark at the current file on the current line");
        resourceStrings.put("ResourceCmdLineNoProjects", "No projects in workspace to examine");
        resourceStrings.put("PopupFindOneOrMore", "1 or More Matches");
        resourceStrings.put("MenuBuildSigToolAllHint", "Launch a tool to request code file signatures for all projects");
        resourceStrings.put("ButtonRemoveISOCode", "<- Remove");
        resourceStrings.put("InfoSearchWrapped", "Search wrapped around bottom of file");
        resourceStrings.put("MenuDebugExtraSettingsLaunchSimulator", "&Launch Simulator");
        resourceStrings.put("MenuProjectExtraSettingsDeployActiveProjectsToDeviceHint",
                "Load all COD files of built projects to a device attached to the PC via the USB cable using JavaLoader");
        resourceStrings.put("DebugWarningsOptionsTab", "Warnings");
        resourceStrings.put("MenuWindowPreviousFile", "P&revious File");
        resourceStrings.put("MenuBuildStopBuildHint", "Stop a running build when the currently running command completes");
        resourceStrings.put("MenuDebugSetNextHint", "Change the next statement to be executed (use with caution!)");
        // Same first sentence as KeyMapPackageDialogDefaultLine, but the second sentence names a
        // different place to change defaults.
        resourceStrings.put("ResourcePackageDialogDefaultLine",
                "The resource cannot have a blank package line. \nAlter defaults by right-clicking on resource lines and selecting 'Properties'.");
        resourceStrings.put("ImageHeightLabel", "height:");
        resourceStrings.put("CheckBoxCreateKeyMapToBeTranslated", "Create resource files to be translated");
        resourceStrings.put("PopupKeyMapClearRowHint", "Remove clear all values in this row");
        resourceStrings.put("InfoAllProjectsUpToDate", "All projects are up to date.");
        resourceStrings.put("MenuDebugExtraSettingsLaunchSimulatorHint", "Launch simulator without building or attaching the debugger");
        resourceStrings.put("CheckBoxGeneralPropertiesCheckUseTranslatorMode", "Set in translator mode");
        resourceStrings.put("PopupProfileRefresh", "&Refresh");
        resourceStrings.put("TitleOptions", "Preferences");
        resourceStrings.put("TitleProjectProperties", "%1 Properties");
        resourceStrings.put("ButtonSnapshot", "S&napshot");
        resourceStrings.put("CheckBoxFindMatchCase", "&Match case");
        resourceStrings.put("ProgressTimeUnknown", "Time remaining unknown.  Please wait.");
        resourceStrings.put("MenuWindowCascadeHint", "Cascade windows");
        resourceStrings.put("ProjectCleanBuildLabel", "Clean step:");
        resourceStrings.put("PopupFindWordBoundary", "Word Boundary");
        resourceStrings.put("OptionsRCSBackground", "Run source control commands in the background");
        resourceStrings.put("ButtonClear", "&Clear");
        resourceStrings.put("MenuDebugHomeHint", "Show the next statement to be executed");
        resourceStrings.put("AlterResourceDialogAddButton", "&Add");
        resourceStrings.put("MenuFileRecentWorkspace", "&Recent Workspaces");
        resourceStrings.put("AlterResourcePackageLabel", "Package:");
        resourceStrings.put("QuestionLoseFilesystem",
                "Terminating the simulator from the IDE will cause modifications to the file system to be lost.  Proceed?");
        resourceStrings.put("MenuHelpAPIAccelerator", "shift F1");
        resourceStrings.put("PopupFindNonWordBoundary", "Not a Word Boundary");
        resourceStrings.put("WorkspaceLoadingHint",
                "The IDE is currently loading package information from a previous build.  Please wait.");
        resourceStrings.put("ErrorBadCompare", "Unsupported compare operator");
        resourceStrings.put("ButtonKeyMapOption", "&Options");
        resourceStrings.put("TitleBreakOnNew", "Break when object created");
        resourceStrings.put("MenuFileOpenHint", "Open an existing file");
        resourceStrings.put("OptionsEscapeClosesOutput", "ESC key closes output window");
        resourceStrings.put("MenuViewStaticsHint", "A List of statics in the current class");
        resourceStrings.put("ErrorMultipleNamesOnCommandLine", "Multiple file names specified on command line.");
        resourceStrings.put("ObjectsShowAll", "Show All");
        resourceStrings.put("PopupSourceToolsExtraSettingsMakeEvlCode", "Convert '%1' into Event&Logger Code");
        resourceStrings.put("MenuBuildSigToolSelected", "Request signatures for selected...");
        resourceStrings.put("PopupBrowserBreakOnNewHint", "Break when a new instance of the class is created");
        resourceStrings.put("MenuDebugBreakExtraSettingsOnModuleLoadIsCheck", "yes");
        resourceStrings.put("MemStatsFree", "Free");
        resourceStrings.put("MenuEditBookmarks", "Boo&kmarks...");
        resourceStrings.put("OptionsButtonNumber", "number");
        resourceStrings.put("ErrorCantResolve", "Cannot resolve symbol '%1'.");
        // This Alternate value holds two key names separated by a space:
        // PopupVarDisplayArraysAsString and PopupVarShowMoreString. Both are keys here. Splitting
        // the value on spaces gives the two names.
        resourceStrings.put("PopupVarShowAsStringAlternate", "PopupVarDisplayArraysAsString PopupVarShowMoreString");
        resourceStrings.put("MenuFileSaveWorkspace", "Sa&ve Workspace");
        resourceStrings.put("MenuFileExtraSettingsWorkOfflineIsCheck", "yes");
        resourceStrings.put("MenuFileExit", "E&xit");
        // Two sentences split by \n. ErrorBreakLost is the case where breakpoints are deleted
        // instead of moved.
        resourceStrings.put("InfoBreakMoved",
                "One or more breakpoints are not positioned on valid lines.\nThese breakpoints have been moved to the next valid line.");
        resourceStrings.put("QuestionLastPasswordAttempt",
                "Last password attempt!  Entering an incorrect password will cause all handheld data to be erased. Proceed?");
        resourceStrings.put("ErrorInBreakExpression", "Error in breakpoint expression:");
        resourceStrings.put("LocalsWatch", "watch");
        resourceStrings.put("ErrorNoPathFound", "No path found.");
        resourceStrings.put("OptionsProfilerMethodTimeCumulative", "Cumulative");
        resourceStrings.put("ErrorNoMatchingMethod", "No method overload matches supplied parameters");
        resourceStrings.put("ButtonBreakOnCheckAll", "Chec&k all");
        resourceStrings.put("MenuViewEventLogHint", "The VM event log");
        resourceStrings.put("KeyMapContentsTitleLocale", "Locale");
        resourceStrings.put("ErrorNoProjectsCanBeActive", "No projects can be made active.");
        resourceStrings.put("CallsNoSource", "No source code");
        resourceStrings.put("PopupVarSaveArrayAsFileHint", "Save contents of array to a txt file");
        resourceStrings.put("VMDebugInterruptDeadlock", "Deadlock detected");
        resourceStrings.put("ProjectHelpUrlLabel", "Application Help URL:");
        resourceStrings.put("PopupKeyMapCopyRowHint", "Copy all values in this row");
        resourceStrings.put("PopupFindWhiteSpace", "White Space character");
        resourceStrings.put("WorkspaceName", "Workspace name:");
        resourceStrings.put("MenuViewProcessesHint", "Running processes");
        resourceStrings.put("PopupKeyMapDeleteCellFromAll", "Delete Value from all key maps");
        resourceStrings.put("ErrorNotHexInt", "Expecting a hexadecimal constant.");
        resourceStrings.put("PopupProfileClear", "&Clear");
        resourceStrings.put("ProjectOptionsLabel", "Extra compiler options:");
        resourceStrings.put("MenuViewStackAccelerator", "alt 6");
        resourceStrings.put("VarSize", "Size");
        resourceStrings.put("MenuHelpAPI", "&API Reference");
        resourceStrings.put("OptionsBeepWhenDebuggerEntered", "Sound tone when program execution is suspended");
        resourceStrings.put("ObjectsCode", "Code");
        resourceStrings.put("ResourceFinderTitle", "Find %1 keys");
        resourceStrings.put("InfoCantSave", "You will not be able to save changes to %1.");
        resourceStrings.put("ErrorInvalidPropertyFile", "'%1' is not a valid IDE properties file.");
        resourceStrings.put("PopupWorkspaceFindInFiles", "&Find in %2 %1 ...");
        resourceStrings.put("OptionsModalClassLoad", "Show progress dialog when loading class information");
        // 18 of the 22 Windows words, in the same relative order, without Breakpoints, Output,
        // Workspace and Bookmarks.
        resourceStrings.put("DebugWindows",
                "Calls Coverage EventLog Locals MemStats ObjectStats Objects Processes ProcessStats Profile Statics Threads Locks Watch MachineLocals ByteCode Stack RemoteControl");
        resourceStrings.put("ButtonProfileOptions", "&Options");
        resourceStrings.put("MenuDebugOutAccelerator", "shift F11");
        resourceStrings.put("MenuEditFindInFilesAccelerator", "control shift F3");
        // Bookmark popup list: Delete, ShowSource and Rename each have a Hint, and Delete also has
        // the "DELETE" accelerator.
        resourceStrings.put("PopupBookmarks", "Delete ShowSource Rename");
        resourceStrings.put("BreakpointsCode", "Code");
        resourceStrings.put("MenuDebugOut", "&Step Out");
        resourceStrings.put("MenuEditFindAccelerator", "control F");
        resourceStrings.put("MemStatsCode", "Code modules (flash)");
        resourceStrings.put("OptionsSigningPort", "Proxy port:");
        resourceStrings.put("PopupSourceToolsBookmarkAtCursorSet", "Set Bookmar&k");
        resourceStrings.put("OWNewProject", "Empty");
        resourceStrings.put("OptionsRCSRunCmdIfCheckoutFails", "Run Command if checkout fails:");
        // A fragment with one marker. TitleJDWP has its own marker in parentheses.
        resourceStrings.put("TitleJDWPPort", "port %1");
        // The build messages of the workspace window (WorkspaceProjectNode, WorkspaceFilesContents).
        resourceStrings.put("InfoStartBuild", "Building %1");
        // InfoStartBuild holds the same text as InfoBuildStart. InfoDoneBuild differs from
        // InfoBuildProjectBuilt, which adds the word "Project".
        resourceStrings.put("InfoDoneBuild", "%1 built");
        resourceStrings.put("InfoBuildDeploy", "Deploying %1");
        resourceStrings.put("InfoBuildUnDeploy", "Undeploying %1");
        // A second failure text next to InfoBuildGenerateResourceFailed ("Failed to generate
        // resources: %1"). Both put the detail in %1 after a colon.
        resourceStrings.put("InfoGenerateResourceFailed", "Could not write the resources (.rapc): %1");
        // The dependencies dialog (DependenciesDialog): the second tab and an indirect dependency.
        resourceStrings.put("DependenciesDependingOn", "Depending on");
        // Wraps the dependency name: with %1 = "Lib" the text reads "Lib (indirectly)".
        // DependenciesDependsOn puts two names into one sentence.
        resourceStrings.put("DependenciesIndirect", "%1 (indirectly)");
        // The translation database window (RdbContents, ResourceDB).
        resourceStrings.put("ButtonResourceDBLoad", "&Load");
        resourceStrings.put("ButtonResourceDBSave", "&Save");
        resourceStrings.put("ButtonResourceDBClear", "&Clear");
        // Each database action has three texts: Button (ButtonResourceDBLoad), Hint (this one) and
        // question (ResourceDBAskLoad). Save and Clear follow the same pattern.
        resourceStrings.put("ResourceDBLoadHint", "Add the strings of the workspace resource files to the translation database");
        resourceStrings.put("ResourceDBSaveHint", "Save the translation database");
        resourceStrings.put("ResourceDBClearHint", "Remove every entry from the translation database");
        resourceStrings.put("ResourceDBAskLoad", "Add the strings of the workspace resource files to the translation database?");
        resourceStrings.put("ResourceDBAskSave", "Save the translation database?");
        resourceStrings.put("ResourceDBAskClear", "Remove every entry from the translation database?");
        // Three lines split by \n, one count per line. With 5, 2 and 1 it reads "Added: 5",
        // "Unchanged: 2", "Replaced: 1".
        resourceStrings.put("ResourceDBAddedInfo", "Added: %1\nUnchanged: %2\nReplaced: %3");
        resourceStrings.put("ResourceDBChooseTxt", "Several database entries match this line. Choose the value to use:");
        resourceStrings.put("ResourceDBDialogTitle", "Translation Database");
        resourceStrings.put("TitleRdb", "Translation Database");
        resourceStrings.put("ResourceDBLoadingMsg", "Loading the translation database...");
        resourceStrings.put("ResourceDBSavingMsg", "Saving the translation database...");
        resourceStrings.put("ResourceDBNoneActive", "No translation database is loaded.");
        // The usage text of "IDE -resource <ws> -h" (ResourceCmdLine.showUsage).
        resourceStrings.put("ResourceCmdLineUsage", "Usage: IDE -resource <workspace.jdw> [options]\n  -a|-all  all resources\n  -r|-resource <name>  one resource bundle\n  -l|-locale <l1,l2>  only these locales\n  -e|-exist <l1,..> / -ec|-existCreate <l1,..>  report (and create) missing locale files\n  -t|-translate [-fix]  lines needing translation\n  -v|-validate  keys missing from locale files\n  -length  string lengths\n  -format  message formats\n  -hotkeys [-keylist] | -printAllKeys  hotkey conflicts\n  -markTranslated | -markUntranslated  set or clear versions\n  -list  files of each bundle\n  -f|-friendly  bundle names\n  -pl|-projectList  list the projects\n  -vk|-validatekeys <true|false>  keys unused in the sources\n  -resourcedb <file.rdb> [-createdb] [-update] [-generate]  translation database\n  -debug <setting>  -vv | -vvv  verbose\n  -h|-help  this text");
    }

    /**
     * Returns the string stored under the given key, or null if there is none.
     */
    public static String get(String key) {
        // Hashtable.get finds the key by hashCode and equals, so matching is exact and
        // case-sensitive. A missing key gives null, while keys stored with an empty value give "".
        // The cast cannot fail, because the table is private and its only two writers, the static
        // block and put, store Strings. A null key makes Hashtable throw a NullPointerException.
        return (String) resourceStrings.get(key);
    }

    /**
     * Stores or replaces the string under the given key.
     */
    public static void put(String key, String value) {
        // Hashtable.put replaces any existing value, so a call with a key filled by the static
        // block overrides the built-in text for every later get in the process. The old value is
        // discarded, since Hashtable.put's return value is ignored. A null key or value throws a
        // NullPointerException, so this method cannot remove a key. Hashtable synchronizes the
        // call, so a get in another thread sees the old or the new value, never a mix.
        resourceStrings.put(key, value);
    }

    /**
     * Returns the keys of the table, for the net.rim.ide.Resources bundle.
     */
    public static Enumeration keys() {
        // Hashtable.keys returns an Enumeration over the live table, in hash-bucket order rather
        // than the order of the put calls, so keys are neither sorted nor grouped by prefix. Keys
        // added by put show up in any enumeration started afterwards. Each element is a String,
        // because both writers only ever pass String keys.
        return resourceStrings.keys();
    }
}
