/*
 * Stand-in for the code signing tool (a host program the IDE starts for Build > Request
 * Signatures through its SigToolCommand setting, handing it a temporary list file of the .cod files
 * to sign, one per line: the active projects' and their libraries', those of Build All, or the
 * selected project's and its libraries'). It is not the signing tool: it signs nothing and contacts
 * no signing server. It reads the list file and reports each file it was handed, whether it
 * exists and its size, on standard output and, when the environment names one in SIGTOOL_REPORT,
 * in that file too.
 *
 * Usage: SignatureTool [-Dname=value ...] <list file>   (-D options, such as the proxy settings
 *        the IDE adds, are accepted and ignored). Exit code: 0 when every listed file exists,
 *        1 when one is missing, 2 when the list file can't be read.
 */
package sigtool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class SignatureTool
{
    public static void main(String[] args)
    {
        String list = null;
        for (int i = 0; i < args.length; i++)
            if (!args[i].startsWith("-"))
                list = args[i].replace("\"", "");
        List lines = new ArrayList();
        if (list == null)
            lines.add("SignatureTool stand-in: no list file given");
        else
            try
            {
                BufferedReader r = new BufferedReader(new FileReader(list));
                for (String line = r.readLine(); line != null; line = r.readLine())
                    if (line.trim().length() != 0)
                        lines.add(line.trim());
                r.close();
            }
            catch (IOException e)
            {
                list = null;
                lines.clear();
                lines.add("SignatureTool stand-in: can't read the list file: " + e.getMessage());
            }
        int missing = 0;
        List report = new ArrayList();
        if (list != null)
        {
            report.add("SignatureTool stand-in: " + lines.size() + " file(s) to sign, from " + list);
            for (int i = 0; i < lines.size(); i++)
            {
                File f = new File((String)lines.get(i));
                if (f.exists())
                    report.add(f.getPath() + " (" + f.length() + " bytes)");
                else
                {
                    report.add(f.getPath() + " (missing)");
                    missing++;
                }
            }
            report.add("Nothing was signed: this is a stand-in for the signing tool.");
        }
        else
            report.addAll(lines);
        PrintStream file = null;
        String to = System.getenv("SIGTOOL_REPORT");
        try
        {
            if (to != null && to.length() != 0)
                file = new PrintStream(new FileOutputStream(to, true));
        }
        catch (IOException e)
        {
            System.out.println("SignatureTool stand-in: can't write " + to + ": " + e.getMessage());
        }
        for (int i = 0; i < report.size(); i++)
        {
            System.out.println(report.get(i));
            if (file != null)
                file.println(report.get(i));
        }
        if (file != null)
            file.close();
        System.exit(list == null ? 2 : missing == 0 ? 0 : 1);
    }
}
