package uk.org.minerio.io.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class MineRioDeviceDom  {

    private Document _document;
    private File _file = null;

    /**
     * On any parse failure the document stays null.
     */
    public MineRioDeviceDom(InputStream xmlFile)   {
        if (xmlFile != null)   {
          SAXBuilder sb = createBuilder();
          try  {
            _document = sb.build(xmlFile);
          }  catch (JDOMException e)  {
          } catch (IOException e)        {
          }
        }
    }

    /**
     * A missing file yields an empty document with a mineRioDevice root, so a later write creates
     * the file. A file that exists but fails to parse leaves the document null.
     */
    public MineRioDeviceDom(File xmlFile)   {
        if (xmlFile != null)   {
            if (xmlFile.exists())   {
              SAXBuilder sb = createBuilder();
              try  {
                _document = sb.build(xmlFile);
              }  catch (JDOMException e)  {
              } catch (IOException e)        {
              }
            }
            else  {
                Element root = new Element("mineRioDevice");
                _document = new Document(root);
            }
        }
        _file = xmlFile;
    }

    // builder that does not resolve external entities or DTDs
    private static SAXBuilder createBuilder()  {
      SAXBuilder sb = new SAXBuilder();
      sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
      sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return sb;
    }

    public Document getDocument()  {
      return _document;
    }

    public File getXmlFile()  {
      return _file;
    }

    public void setXmlFile(File file)  {
      _file = file;
    }

    public void writeXmlFile()   {
      writeXmlFile(_document,_file);
    }

    public void writeXmlFile(String filename)   {
      File f = new File(filename);
      writeXmlFile(_document,f);
    }

    public static void writeXmlFile(Document doc, File file)  {
        try  {
          XMLOutputter outputter = new XMLOutputter();
          // The writer encodes as UTF-8 to match the XML declaration, and the writer is not closed if output
          // throws.
          OutputStreamWriter writer   =  new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
          outputter.output(doc,writer);
          writer.close();
        }

        catch (IOException e)  {
          Logger.getLogger(MineRioDeviceDom.class).error("",e);
        }
    }

}
