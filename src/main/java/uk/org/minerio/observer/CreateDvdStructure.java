/*
 * Builds a DVD filesystem from a list of video files as one monitorable stage of a progress flow.
 * call writes a dvdauthor XML description into the temporary directory and reports halfway
 * progress. It then runs the DvdAuthor tool on that description, which targets a dvd subdirectory.
 * createDvdStructure wraps the task as a stage that may be rerun and then hands off to the given
 * next stage.
 */
package uk.org.minerio.observer;

import static fj.data.Option.some;
import static java.util.Arrays.asList;
import static uk.org.minerio.swingflow.Progress._Complete;
import static uk.org.minerio.swingflow.Progress._Failed;
import static uk.org.minerio.swingflow.Progress._InProgress;
import static uk.org.minerio.swingflow.Rerun.ALLOWED;
import static uk.org.minerio.swingflow.TypedStage.stage;

import fj.F;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import uk.org.minerio.dvd.DvdAuthor;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.monitorablefutures.Monitorable;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.swingflow.Progress;
import uk.org.minerio.swingflow.Stage;

public class CreateDvdStructure extends Monitorable<Progress<CreateDvdStructure.Messages>>
{
    /**
     * The progress messages this stage can report; toString returns the text from Common, so the
     * display shows that text rather than the constant's name.
     */
    enum Messages {
        CREATING_DVD_STRUCTURE(Common.CREATING_DVD_STRUCTURE),
        COMPLETE(Common.COMPLETE),
        ERROR(Common.ERROR),
        ;

        private final String text;

        private Messages(String text)
        {
            this.text = text;
        }

        public String toString()
        {
            return text;
        }
    }

    private final File temporaryDirname;
    private final String[] fileList;

    public CreateDvdStructure(final File temporaryDirname, final String[] fileList)
    {
        this.temporaryDirname = temporaryDirname;
        this.fileList = fileList;
    }

    /**
     * The stage's factory builds a new task each time it runs. All message values are declared as
     * possible updates, ERROR is the failure message, and next is the stage that follows.
     */
    public static Stage createDvdStructure(final File temporaryDirname,
        final String[] fileList, final Stage next)
    {
        return stage(ALLOWED, Common.CREATING_DVD_STRUCTURE, new F<Component, Monitorable<Progress<Messages>>>()
        {
            public Monitorable<Progress<Messages>> f(Component component)
            {
                return new CreateDvdStructure(temporaryDirname, fileList);
            }
        }, asList(Messages.values()), Messages.ERROR, some(next));
    }

    // Escapes text for use inside a double-quoted XML attribute value.
    private static String escapeXmlAttribute(String value)
    {
        // String.valueOf turns a null into "null" instead of throwing. Ampersand goes first so the
        // entities added after it are not escaped twice; for example a&"b becomes a&amp;&quot;b.
        return String.valueOf(value)
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    public Progress<Messages> call(MonitorableExecutorService executorService)
    {
        // A null or empty list fails at once, at 100 of 100, without writing anything to disk.
        if (fileList == null || fileList.length == 0)
        {
            return _Failed(100, 100, Messages.ERROR, "No files in list to create DVD from");
        }

        File structure = new File(temporaryDirname, "structure.xml");

        PrintWriter writer;
        try
        {
            // The writer uses UTF-8 explicitly. Failures to open the file are rethrown as
            // RuntimeException rather than returned as a failed progress.
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(structure), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
        catch (FileNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        // The output target is the absolute path of the dvd subdirectory; for example, a temporary
        // directory /tmp/x gives dest="/tmp/x/dvd".
        writer.println("<dvdauthor dest=\"" + escapeXmlAttribute(new File(temporaryDirname, "dvd").getAbsolutePath()) + "\">");
        writer.println("  <vmgm />");
        writer.println("  <titleset>");
        writer.println("    <titles>");
        writer.println("      <pgc>");
        // Each file becomes one vob entry in a single program chain, in list order.
        for (String fileName : fileList)
        {
            writer.println("        <vob file=\"" + escapeXmlAttribute(fileName) + "\" />");
        }
        writer.println("      </pgc>");
        writer.println("    </titles>");
        writer.println("  </titleset>");
        writer.println("</dvdauthor>");
        // Closing flushes the buffered XML, so the file is complete before dvdauthor reads it.
        writer.close();

        // 50 of 100 is reported once, after the XML is written and before the authoring run.
        updates.offer(_InProgress(50, 100, Messages.CREATING_DVD_STRUCTURE, ""));

        try
        {
            // Tool failures and interruptions are rethrown as RuntimeException, so COMPLETE is
            // returned only after a successful run.
            DvdAuthor.dvdAuthor(DvdAuthor.x(structure));
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }

        return _Complete(Messages.COMPLETE, "");
    }
}
