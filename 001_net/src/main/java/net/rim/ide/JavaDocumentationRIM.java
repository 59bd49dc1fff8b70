package net.rim.ide;

import java.io.File;
import java.util.Vector;

import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Util;

/**
 * Each instance is registered with ObjectCounter when constructed and removed again when
 * finalized.
 */
public class JavaDocumentationRIM extends JavaDocumentation {
    public void finalize() throws Throwable {
        // Balances the ObjectCounter.add in the constructor, so the counter drops this instance
        // once it is finalized.
        ObjectCounter.remove(this);
        super.finalize();
    }

    /**
     * protected JavaDocumentation constructor, prevent direct instantiation
     * 
     * @param ide
     */
    protected JavaDocumentationRIM(IDE ide) {
        super(ide);
        // Registration happens after super(ide) returns, so only fully constructed instances are
        // counted.
        ObjectCounter.add(this);
    }

    /**
     * Main method which searches for a javadoc block
     * @param source java file
     * @param line line number in file to search
     * @param atEOL caret at end of line
     * @param rtp holds cursor info to return
     * 
     * @return javadoc block if found, otherwise a generated javadoc block or a menu of templates
     */
    public Object findJavadoc(FileSource source, int line, boolean atEOL, SourceContents.InsertionInfo rtp) {
        // A null result means the inherited search found no existing block near this line.
        Object ret = findJavadoc0(source, line, atEOL);

        if (ret == null) {
            // May fill rtp with a line suffix and a caret offset when it recognises the next line.
            ret = generatedJavadoc(source, line, rtp);
        }
        if (ret == null) {
            // The cursor line's leading whitespace is reused so that every template line lines up
            // with the code.
            String indent = Util.copyIndent(source.getLineString(line));
            // The two vectors are index-aligned: label i in allTagChoices selects template i in
            // allTemplateChoices.
            ret = new MenuVectorSet(allTagChoices(), allTemplateChoices(indent, source, line));
        }

        return ret;
    }

    /**
     * @see JavaDocumentation#extraMethodProcessing(FileSource, int, StringBuffer, BrowseMethod)
     * 
     * For a main method, returns a menu offering method documentation or an entry-point template; otherwise null.
     */
    protected Object extraMethodProcessing(FileSource source, int line, StringBuffer javadoc, BrowseMethod bm) {
        // Only the short name is compared, so any method called main, whatever its parameters,
        // gets the two-entry menu.
        if (bm.getShortName().equals("main")) {
            return new MenuVectorSet(mainMethodChoices(), methodChoices(source, line, bm));
        } else {
            return null;
        }
    }

    /**
     * Labels in the same order as the texts built by methodChoices.
     */
    private Vector mainMethodChoices() {
        Vector v = new Vector();
        v.add("Method");
        v.add("Entry-point (xml)");
        return v;
    }

    private Vector methodChoices(FileSource source, int line, BrowseMethod bm) {
        String indent = Util.copyIndent(source.getLineString(line));
        Vector v = new Vector();
        // entries match mainMethodChoices() by index
        v.add(methodJavadoc(bm, indent));
        v.add(entryPointJavadoc(source, line, indent));
        return v;
    }

    /**
     * The name attribute joins the project output file name and the class name with a dot, e.g.
     * output "App" and class "Icons" give name='App.Icons'; both are empty when no workspace file
     * or project is found.
     */
    private String iconCollectionJavadoc(FileSource source, int line, String indent) {
        JavadocInfo info = new JavadocInfo(_ide, source, line);
        StringBuffer sb = new StringBuffer("\n");

        sb.append(indent);
        sb.append(" * <icon-collection");
        sb.append(" application=\'");
        sb.append(info.application);
        sb.append("\' name=\'");
        sb.append(info.outputFileName);
        sb.append('.');
        sb.append(info.className);
        sb.append("\'");
        sb.append(">\n");

        sb.append(indent);
        sb.append(" * <description>");
        sb.append("ENTER_DESCRIPTION_HERE");
        sb.append("</description>\n");

        sb.append(indent);
        sb.append(" * <default src='url(ENTER_FIRST_ICON_PATH_HERE)'/>\n");
        sb.append(indent);
        sb.append(" * <default src='url(ENTER_SECOND_ICON_PATH_HERE)'/>\n");

        sb.append(indent);
        sb.append(" * <cell index=\'0\'><description>ENTER_DESCRIPTION_HERE</description></cell>\n");
        sb.append(indent);
        sb.append(" * <cell index=\'1\'><description>ENTER_DESCRIPTION_HERE</description></cell>\n");

        sb.append(indent);
        sb.append(" * </icon-collection>\n");
        sb.append(indent);
        sb.append(" */");

        return sb.toString();
    }

    private String methodJavadoc(BrowseMethod bm, String indent) {
        StringBuffer sb = new StringBuffer("\n");

        sb.append(indent);
        sb.append(" * <description>");
        // Locals include non-parameters, hence the isParm filter instead of using the count
        // directly.
        for (int i = 0; i < bm.getLocalCount(); i++) {
            BrowseField l = bm.getLocal(i);
            if (!l.isParm()) {
                continue;
            }
            sb.append("\n");
            sb.append(indent);
            sb.append(" * @param ");
            sb.append(l.getShortName());
            sb.append(' ');
            sb.append("<description>");
        }
        sb.append("\n");
        sb.append(indent);
        sb.append(" */");
        return sb.toString();
    }

    /**
     * @see JavaDocumentation#extraFieldProcessing(FileSource, int, StringBuffer, BrowseField)
     */
    protected Object extraFieldProcessing(FileSource source, int line, StringBuffer javadoc, BrowseField bf) {
        // handle specifically for an icon-collection or theme-attribute-set
        // (no tag)

        // get the line below the cursor's
        String lineString = CodeParser.getPureLine(source, line + 1, 0);

        // A plain substring match on the next line, so the call must follow "=" directly in the
        // pure line for this branch to apply.
        if (lineString.indexOf("=IconCollection.get(") >= 0) {
            _ide.setSearchStringNoMeta("ENTER_DESCRIPTION_HERE"); // sets the
            // search
            // string
            return new StringBuffer().append("/**").append(iconCollectionJavadoc(source, line, "")).toString();
        } else if (lineString.indexOf("=Tag.create(") >= 0) {
            // The theme block also contains the ENTER_DESCRIPTION_HERE placeholder, matching this
            // search string.
            _ide.setSearchStringNoMeta("ENTER_DESCRIPTION_HERE"); // sets the
            // search
            // string
            return new StringBuffer().append("/**").append(themeAttributeSetJavadoc(lineString, source, line, ""))
                .toString();
        } else {
            // Any other field initialiser gets no extra handling here.
            return null;
        }
    }

    /**
     * The tag attribute comes from the first parameter of the call with its double quotes removed,
     * e.g. a first parameter "title" gives tag='title'; with no parameters it is empty.
     */
    private String themeAttributeSetJavadoc(String pureLine, FileSource source, int line, String indent) {
        Vector v = CodeParser.readParameters(pureLine);
        String tag = v.size() > 0 ? stripQuotes((String) v.get(0)) : "";
        JavadocInfo info = new JavadocInfo(_ide, source, line);
        StringBuffer sb = new StringBuffer("\n");

        sb.append(indent);
        sb.append(" * <theme-attribute-set");
        sb.append(" tag=\'");
        sb.append(tag);
        sb.append("\' application=\'");
        sb.append(info.application);
        sb.append("\'>\n");

        sb.append(indent);
        sb.append(" * <description>");
        sb.append("ENTER_DESCRIPTION_HERE");
        sb.append("</description>\n");

        sb.append(indent);
        sb.append(" * </theme-attribute-set>\n");
        sb.append(indent);
        sb.append(" */");

        return sb.toString();
    }

    /**
     * Null and one-character strings are returned unchanged, so a lone '"' stays. Otherwise the
     * string is trimmed and at most one leading and one trailing double quote are removed, e.g. '
     * "abc" ' becomes abc.
     */
    private String stripQuotes(String s) {
        if (s == null || s.length() <= 1) {
            return s;
        }

        StringBuffer sb = new StringBuffer(s.trim());

        if (sb.charAt(0) == '"') {
            sb.deleteCharAt(0);
        }
        if (sb.charAt(sb.length() - 1) == '"') {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * The src attribute wraps the project's first icon as a "./"-relative path, or is url() when
     * no icon path could be made.
     */
    private String entryPointJavadoc(FileSource source, int line, String indent) {
        StringBuffer sb = new StringBuffer("\n");
        JavadocInfo info = new JavadocInfo(_ide, source, line);

        sb.append(indent);
        sb.append(" * <entry-point>\n");
        sb.append(indent);
        sb.append(" * <resource-image");
        sb.append(" application=\'");
        sb.append(info.application);
        sb.append("\' name=\'");
        sb.append(info.outputFileName);
        sb.append('.');
        sb.append(info.className);
        sb.append("\' src=\'url(");
        sb.append(info.iconPath);
        sb.append(")");
        sb.append("\'>\n");
        sb.append(indent);
        sb.append(" * <description>");
        sb.append("ENTER_DESCRIPTION_HERE");
        sb.append("</description>\n");
        sb.append(indent);
        sb.append(" * </resource-image>\n");
        sb.append(indent);
        sb.append(" * </entry-point>\n");
        sb.append(indent);
        sb.append(" */");
        return sb.toString();
    }

    /*
     * determine what kind of javadoc to put in. returns null if none is appropriate
     */
    private String generatedJavadoc(FileSource source, int line, SourceContents.InsertionInfo rtp) {
        // Any Throwable from parsing or IDE lookups is caught below, so this method never throws
        // to findJavadoc.
        try {
            String javadoc = "/**";
            // Reads the line below the cursor, which is the statement the inserted block will
            // precede.
            String lineString = source.getLineString(line + 1);
            String pureLine = CodeParser.getPureLine(lineString);

            // Both counts must match exactly; a line with two bars or ten single quotes falls
            // through to the EventLogger check.
            if (Util.countChars(pureLine, '|') == 3 && Util.countChars(pureLine, '\'') == 8) {
                // looks like a backdoor

                String code = CodeParser.readSingleQuoteContents(pureLine);
                // The key-sequence element is filled from the single-quoted contents read from
                // that line.
                javadoc += backdoorTemplate(code, "");
                // The marker is appended only when the line lacks it, so repeating the command
                // does not add it twice.
                if (lineString.indexOf("BACKDOOR") == -1) {
                    // If the line already has a // comment, only the word is added to it rather
                    // than a second comment.
                    if (lineString.indexOf("//") == -1) {
                        rtp.lineSuffix = " // BACKDOOR";
                    } else {
                        rtp.lineSuffix = " BACKDOOR";
                    }
                    // Moves the caret past the inserted block and the original line; e.g. a
                    // 200-character block and a 30-character line advance it by 228.
                    rtp.caretOffset += javadoc.length() - 2 + lineString.length();
                    // Tells the caller to append rtp.lineSuffix to the target line.
                    rtp.appendSuffix = true;
                }
                // Matches the description placeholder written by backdoorTemplate.
                _ide.setSearchStringNoMeta("Put_a_meaningful_description_here");
                return javadoc;
            }

            // Re-reads the next line through the source-based overload before the prefix test.
            pureLine = CodeParser.getPureLine(source, line + 1);
            // The call must start the line; any other statement yields no generated block.
            if (!pureLine.startsWith("EventLogger.logEvent")) {
                return null;
            }
            Vector params = CodeParser.readParameters(pureLine);

            // The argument count picks the layout: 2 gives guid and code with level always-log; 3
            // takes the level from the third; 5 takes it from the fifth and appends the third and
            // fourth to the description as Extra and Radix; any other count leaves guid, level and
            // code empty.
            if (params.size() == 2) {
                javadoc += eventLoggerTemplate((String) params.get(0), "always-log", (String) params.get(1),
                    "_SUMMARY_", "_DESCRIPTION_", "", "");
            } else if (params.size() == 3) {
                javadoc += eventLoggerTemplate((String) params.get(0), (String) params.get(2), (String) params.get(1),
                    "_SUMMARY_", "_DESCRIPTION_", "", "");
            } else if (params.size() == 5) {
                javadoc += eventLoggerTemplate((String) params.get(0), (String) params.get(4), (String) params.get(1),
                    "_SUMMARY_", "_DESCRIPTION_" + "  Extra:" + (String) params.get(2) + "  Radix:"
                        + (String) params.get(3), "", "");
            } else {
                // An empty level string reaches eventLevelAttribute and comes out as ''.
                javadoc += eventLoggerTemplate("", "", "", "_SUMMARY_", "_DESCRIPTION_", "", "");
            }
            // Matches the summary placeholder passed to every branch above.
            _ide.setSearchStringNoMeta("_SUMMARY_");
            return javadoc;
        } catch (Throwable th) {
            // Falls back to the inherited description-only tag when anything above fails.
            return descriptionOnlyTag();
        }
    }

    /**
     * Changing the order here requires the same change in allTemplateChoices, since the menu pairs
     * them by index.
     */
    private Vector allTagChoices() {
        Vector v = new Vector();

        // entries match allTemplateChoices() by index
        v.add("<description>");
        v.add("Backdoor");
        v.add("Content Protection");
        v.add("Entry point (main)");
        v.add("Eventcode");
        v.add("IconCollection");
        v.add("Memory Cleaner Listener Inventory");
        v.add("NV Store");
        v.add("Root Certificate");
        v.add("Theme Attribute Set (tag)");
        return v;
    }

    private Vector allTemplateChoices(String indent, FileSource source, int line) {
        // The next line is read once here and used only by the theme attribute set template.
        String pureLine = CodeParser.getPureLine(source, line + 1, 0);
        Vector v = new Vector();

        v.add(new StringBuffer().append("\n").append(indent).append(" * <description>\n").append(indent).append(
            " */").toString());
        // "XXXX" stands in the key-sequence element until the user edits it.
        v.add(backdoorTemplate("XXXX", indent));
        v.add(contentProtectionTemplate(indent));
        // The entry-point, icon-collection and theme templates each build their own JavadocInfo,
        // so building this menu queries the workspace three times.
        v.add(entryPointJavadoc(source, line, indent));
        v.add(eventLoggerTemplate(indent));
        v.add(iconCollectionJavadoc(source, line, indent));
        v.add(memoryCleanerListenerInventoryTemplate(indent));
        v.add(nvStoreTemplate(indent));
        v.add(rootCertificateTemplate(indent));
        v.add(themeAttributeSetJavadoc(pureLine, source, line, indent));

        return v;
    }

    /**
     * @return the javadoc text for a EventLogger tag
     */
    public String eventLoggerTemplate(String guid, String level, String code, String summary, String description,
        String action, String indent) {
        // Only the level is converted, through eventLevelAttribute; every other argument is copied
        // verbatim, and elements are always written in the order code, summary, description, guid,
        // action.
        StringBuffer sb = new StringBuffer("\n");

        sb.append(indent);
        sb.append(" * <eventcode level=");
        sb.append(eventLevelAttribute(level));
        sb.append(">\n");
        sb.append(indent);
        sb.append(" * <code>");
        sb.append(code);
        sb.append("</code>\n");
        sb.append(indent);
        sb.append(" * <summary>");
        sb.append(summary);
        sb.append("</summary>\n");
        sb.append(indent);
        sb.append(" * <description>");
        sb.append(description);
        sb.append("</description>\n");
        sb.append(indent);
        sb.append(" * <guid>");
        sb.append(guid);
        sb.append("</guid>\n");
        sb.append(indent);
        sb.append(" * <action>");
        sb.append(action);
        sb.append("</action>\n");
        sb.append(indent);
        sb.append(" * </eventcode>\n");
        sb.append(indent);
        sb.append(" */");
        return sb.toString();
    }

    /**
     * @return the javadoc text for a EventLogger tag based on a boiler plate tag.
     */
    public String eventLoggerTemplate(String indent) {
        // Every element is filled with a descriptive placeholder and the level is "always-log".
        return eventLoggerTemplate("The_Application_GUID_under_which_this_code_is_logged", "always-log",
            "The_code_itself", "A_short_description", "More_detail_about_when_or_why_this_code_is_generated",
            "What_action_if_any_should_be_taken_if_this_code_is_found_in_an_event_log", indent);
    }

    /**
     * @return the javadoc text for a Content protection tag based on the template
     */
    public String contentProtectionTemplate(String indent) {
        // A fixed block whose only input is the indent.
        StringBuffer sb = new StringBuffer("\n");
        sb.append(indent);
        sb.append(" * <contentprotection>\n");
        sb.append(indent);
        sb.append(" * <application>The_application_which_stores_the_protected_user_data</application>\n");
        sb.append(indent);
        sb.append(" * <field>The_data_field_in_the_application_that_is_protected</field>\n");
        sb.append(indent);
        sb.append(" * <description>A_description_of_the_data_in_the_application_that_is_protected</description>\n");
        sb.append(indent);
        sb.append(" * </contentprotection>\n");
        sb.append(indent);
        sb.append(" */");
        return sb.toString();
    }

    /**
     * @return the javadoc <memorycleanerlistener> based on the provided boiler plate.
     */
    public String memoryCleanerListenerInventoryTemplate(String indent) {
        // A fixed block with one sample event element nested inside events.
        StringBuffer sb = new StringBuffer("\n");
        sb.append(indent);
        sb.append(" * <memorycleanerlistener>\n");
        sb.append(indent);
        sb.append(" * <name>The_name_of_the_memory_cleaner_listener</name>\n");
        sb.append(indent);
        sb.append(" * <description>A_description_of_what_is_cleaned</description>\n");
        sb.append(indent);
        sb.append(" * <events>\n");
        sb.append(indent);
        sb.append(" *   <event>An_event_flag_that_is_required_for_the_cleaner_to_process</event>\n");
        sb.append(indent);
        sb.append(" * </events>\n");
        sb.append(indent);
        sb.append(" * </memorycleanerlistener>\n");
        sb.append(indent);
        sb.append(" */");
        return sb.toString();
    }

    /**
     * @return the javadoc text for a NV Store. This is based on a boiler plate template to show the required format
     */
    public String nvStoreTemplate(String indent) {
        // A fixed block; every element holds only placeholder text.
        StringBuffer sb = new StringBuffer("\n");
        sb.append(indent);
        sb.append(" * <nvstore>\n");
        sb.append(indent);
        sb.append(" * <field>The_data_field_that_is_stored_in_the_NV_store</field>\n");
        sb.append(indent);
        sb.append(" * <description>A_description_of_the_data_field</description>\n");
        sb.append(indent);
        sb.append(" * <wiped>Is_the_field_wiped_when_the_device_is_under_attack?</wiped>\n");
        sb.append(indent);
        sb.append(" * <size>Indicates_whether_the_field_is_fixed_or_variable_size,_and_what_the_approximate_length_is.</size>\n");
        sb.append(indent);
        sb.append(" * <protected>Indicates_if_the_contents_of_the_field_are_protected_using_content_protection</protected>\n");
        sb.append(indent);
        sb.append(" * <since>Indicates_which_version_of_the_BlackBerry_the_field_was_added_in</since>\n");
        sb.append(indent);
        sb.append(" * </nvstore>\n");
        sb.append(indent);
        sb.append(" */");
        return sb.toString();
    }

    /**
     * @return the javadoc text for a Root Certificate based on the boiler plate template.
     */
    public String rootCertificateTemplate(String indent) {
        // A fixed block with one name element.
        StringBuffer sb = new StringBuffer("\n");
        sb.append(indent);
        sb.append(" * <rootcertificate>\n");
        sb.append(indent);
        sb.append(" * <name>The_constant_name_of_the_certificate</name>\n");
        sb.append(indent);
        sb.append(" * </rootcertificate>\n");
        sb.append(indent);
        sb.append(" */");
        return sb.toString();

    }

    /**
     * Order matters: SEVERE_ERROR is tested before ERROR because it contains ERROR and would
     * otherwise map to 'error'. Unmatched text is quoted as is, e.g. "always-log" from
     * generatedJavadoc becomes 'always-log'.
     */
    private String eventLevelAttribute(String level) {
        if (level.indexOf("ALWAYS_LOG") >= 0) {
            return "'always-log'";
        } else if (level.indexOf("SEVERE_ERROR") >= 0) {
            return "'severe-error'";
        } else if (level.indexOf("ERROR") >= 0) {
            return "'error'";
        } else if (level.indexOf("WARNING") >= 0) {
            return "'warning'";
        } else if (level.indexOf("INFORMATION") >= 0) {
            return "'information'";
        } else if (level.indexOf("DEBUG_INFO") >= 0) {
            return "'debug-info'";
        } else {
            return "'" + level + "'";
        }
    }

    /**
     * @return the javadoc text for a our backdoor template
     */
    public String backdoorTemplate(String code, String indent) {
        // The code argument is written unescaped into the key-sequence element.
        StringBuffer sb = new StringBuffer("\n");
        sb.append(indent);
        sb.append(" * <backdoor review='required'>\n");
        sb.append(indent);
        sb.append(" * <description>Put_a_meaningful_description_here</description>\n");
        sb.append(indent);
        sb.append(" * <location>What_screen_does_the_backdoor_work_in</location>\n");
        sb.append(indent);
        sb.append(" * <key-sequence>");
        sb.append(code);
        sb.append("</key-sequence>\n");
        sb.append(indent);
        sb.append(" * </backdoor>\n");
        sb.append(indent);
        sb.append(" */");
        return sb.toString();
    }

    /**
     * All four values default to empty, so a missing workspace file or project leaves them empty
     * instead of null.
     */
    private static class JavadocInfo {
        String className = "";
        String application = "";
        String outputFileName = "";
        String iconPath = "";

        public JavadocInfo(IDE ide, FileSource source, int line) {
            WorkspaceFilesContents wfc = ide.findWorkspaceFilesContents();
            WorkspaceFile file = wfc.getFileNode(source.getFile());
            // The class node enclosing the cursor line, used first for the class name.
            BrowseClass browseClass = ide.getBrowser().getClassNode(source, line);

            if (browseClass != null) {
                className = browseClass.getShortName();
            }

            if (file != null) {
                // Falls back to the file's display name with a trailing ".java" removed, e.g.
                // "Foo.java" gives "Foo".
                if (browseClass == null) {
                    className = file.getDisplayName();
                    if (className.endsWith(".java")) {
                        className = className.substring(0, className.length() - 5);
                    }
                }

                Project project = file._project;
                if (project != null) {
                    application = nullToEmpty(project.getTitleResourceBundleName());
                    outputFileName = nullToEmpty(project.getOutputFileName(false));
                    // Only the icon at index 0 is used, made relative to the project file.
                    iconPath = makeRelativeIconPath(project.getIconRelativeName(0), project.getFile());
                }
            }
        }

        private String makeRelativeIconPath(String path, File relativeTo) {
            // A null result or one of length 1 or less yields ""; otherwise backslashes become
            // slashes and "./" is prefixed, e.g. img\icon.png becomes ./img/icon.png.
            String s = Util.makeRelative(path, relativeTo);
            if (s != null && s.length() > 1) {
                s = new StringBuffer().append("./").append(s.replace('\\', '/')).toString();
                return s;
            }
            return "";
        }

        private String nullToEmpty(String s) {
            // Keeps project values that are null from printing as "null" in the templates.
            return (s == null) ? "" : s;
        }
    }

}
