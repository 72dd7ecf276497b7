/*
 * Converts a job to and from a DOM tree with the JDK XML parser and transformer. readJob parses
 * the stream and resolves the root's type attribute to a job plug-in. It fills the job bean from
 * the root's direct property children, then walks the root's children, reading the followUp
 * element into the post-job parameters and each sample element into a new sample. writeJob builds
 * the same tree in that order from the job, its follow-up and its rows, and serializes it as
 * indented UTF-8. Property values go through a bean wrapper or the sample info by name, so unknown
 * names are skipped on reading and null values are left out on writing.
 */
package rentarel.ssi.director.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rentarel.ssi.director.DirectorModule;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobType;
import rentarel.ssi.director.PostJobParams;
import rentarel.ssi.director.Sample;
import rentarel.ssi.director.SampleInfo;

/**
 * Reads and writes the job file (*.job, *.xml): the job with its type, directory and job
 * properties, the follow-up job of the Sorting tab, and one element per sample with its
 * properties. Values are stored as text and parsed back to the property types.
 *
 * <pre>
 * &lt;job name="Job1" type="Recipe" active="true" directory="/data/Job1"&gt;
 *   &lt;property name="defaultRecipe"&gt;a.rcp&lt;/property&gt;
 *   &lt;followUp active="false" useConstraint="false" useMaxSteps="false" .../&gt;
 *   &lt;sample&gt;&lt;property name="position"&gt;1_3&lt;/property&gt;...&lt;/sample&gt;
 * &lt;/job&gt;
 * </pre>
 */
public class XMLUtilities
{
    /**
     * Only static methods; no instances are made.
     */
    private XMLUtilities() { }

    /**
     * Reads a job from the stream, which is closed. The job is not added to the queue.
     *
     * @throws Exception if the file is not a job file, names an unknown job type, or holds a
     *         value that cannot be parsed
     */
    public static Job readJob(InputStream in, DirectorModule module) throws Exception
    {
        Document doc;
        try
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        finally
        {
            // Closed in finally, so the stream is released even when parsing throws.
            in.close();
        }
        Element root = doc.getDocumentElement();
        // Only the root element's name is checked, and anything other than job is rejected before
        // a job is built.
        if (!root.getNodeName().equals("job"))
            throw new Exception("Not a job file");
        // The type attribute is matched against the plug-in names that writeJob stores through
        // getType().getName(), so type="Recipe" resolves to the Recipe plug-in.
        JobType type = module.getJobPlugin(root.getAttribute("type"));
        if (type == null)
            throw new Exception("Unknown job type \"" + root.getAttribute("type") + "\"");

        // The job is tied to the module's queue but not appended to it; the caller decides whether
        // to add it.
        Job job = new Job(root.getAttribute("name"), type, module.getJobController().getJobQueue());
        if (root.hasAttribute("directory"))
            job.setDirectory(new File(root.getAttribute("directory")));
        // readBean looks only at direct children of the root, so the property elements nested in
        // followUp and sample are not taken as job properties here.
        readBean(root, type.getJobBeanWrapper(), job.getJobBean());

        // getChildNodes also returns the whitespace text nodes of indented output; their names
        // match neither case and they are skipped. Samples are added in document order, so rows
        // come back in the order writeJob wrote them.
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node node = children.item(i);
            if (node.getNodeName().equals("followUp"))
                readFollowUp((Element) node, job.getPostJobParams(), module);
            else if (node.getNodeName().equals("sample"))
                job.addSample(readSample((Element) node, type, job));
        }
        // Set only after the follow-up and samples are read. getAttribute gives an empty string
        // for an absent attribute, and Boolean.valueOf reads that, like any text other than true
        // in any case, as false.
        job.setActive(Boolean.valueOf(root.getAttribute("active")).booleanValue());
        return job;
    }

    /**
     * Writes the job to the stream, which is closed.
     */
    public static void writeJob(OutputStream out, Job job) throws IOException
    {
        // Parser and transformer failures are wrapped in IOException, so only IOException is
        // declared. An IOException from the stream itself is rethrown unchanged, and the stream is
        // closed on every path.
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("job");
            doc.appendChild(root);
            root.setAttribute("name", job.getName());
            root.setAttribute("type", job.getType().getName());
            root.setAttribute("active", String.valueOf(job.isActive()));
            if (job.getDirectory() != null)
                root.setAttribute("directory", job.getDirectory().getPath());
            // Job properties become direct property children of the root, ahead of followUp and
            // the samples; only editable ones are written.
            writeBean(root, job.getType().getJobBeanWrapper(), job.getJobBean());
            // followUp is written even for an inactive follow-up, so its flags survive a save and
            // reload.
            writeFollowUp(root, job.getPostJobParams());

            // Each row writes the sample-info properties by index under their names. A null value
            // gets no element, so a sample with no name stored reads back with the name unset.
            SampleInfo info = job.getType().getSampleInfo();
            for (int row = 0; row < job.getRowCount(); row++)
            {
                Sample sample = job.getSample(row);
                Element element = doc.createElement("sample");
                root.appendChild(element);
                for (int i = 0; i < info.getPropertyCount(); i++)
                    addProperty(element, info.getPropertyName(i), sample.getProperty(i));
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Indentation adds the whitespace text nodes that the readers skip by element name.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            // Flushed before the close in finally.
            out.flush();
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Unable to write job: " + e.getMessage(), e);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * getElementsByTagName matches property elements at any depth below the sample. Each one is
     * mapped by name through the sample info, and names the type does not know are skipped.
     * Properties the info marks static are parsed from text by the sample; the others are handed
     * to it as text.
     */
    private static Sample readSample(Element element, JobType type, Job job) throws Exception
    {
        Sample sample = new Sample(type, job);
        SampleInfo info = type.getSampleInfo();
        NodeList properties = element.getElementsByTagName("property");
        for (int i = 0; i < properties.getLength(); i++)
        {
            Element property = (Element) properties.item(i);
            int index = info.getPropertyIndex(property.getAttribute("name"));
            if (index == -1)
                continue;
            // Bean values that the bean refuses are kept as bad values, as when typed in
            if (info.isStaticProperty(index))
                sample.parseProperty(index, property.getTextContent());
            else
                sample.setProperty(index, property.getTextContent());
        }
        return sample;
    }

    /**
     * Each optional attribute is applied only when present, so an absent one keeps the value
     * params already holds. The three flags are always set, and an absent flag reads as false. A
     * maxSteps that is not a decimal integer makes Integer.valueOf throw NumberFormatException,
     * which ends readJob.
     */
    private static void readFollowUp(Element element, PostJobParams params, DirectorModule module)
        throws Exception
    {
        // The type is set first because the sample-bean properties below are read through
        // params.getType().
        if (element.hasAttribute("type"))
            params.setType(module.getJobPlugin(element.getAttribute("type")));
        // The follow-up sample bean's values are the followUp element's own property children, as
        // writeFollowUp writes them.
        if (params.getSampleBean() != null)
            readBean(element, params.getType().getSampleBeanWrapper(), params.getSampleBean());
        if (element.hasAttribute("name"))
            params.setName(element.getAttribute("name"));
        if (element.hasAttribute("directory"))
            params.setDirectory(new File(element.getAttribute("directory")));
        if (element.hasAttribute("target"))
            params.setTargetInstrument(element.getAttribute("target"));
        if (element.hasAttribute("sortBy"))
            params.setSortByProperty(element.getAttribute("sortBy"));
        if (element.hasAttribute("constrainBy"))
            params.setConstrainByProperty(element.getAttribute("constrainBy"));
        if (element.hasAttribute("constrainByValue"))
            params.setConstrainByValue(element.getAttribute("constrainByValue"));
        params.setUseConstraint(Boolean.valueOf(element.getAttribute("useConstraint")).booleanValue());
        if (element.hasAttribute("maxSteps"))
            params.setMaxSteps(Integer.valueOf(element.getAttribute("maxSteps")));
        params.setUseMaxSteps(Boolean.valueOf(element.getAttribute("useMaxSteps")).booleanValue());
        params.setActive(Boolean.valueOf(element.getAttribute("active")).booleanValue());
    }

    /**
     * The three flags are always written; the other values go through setAttribute, which omits
     * nulls. An unset target therefore produces no target attribute, and readFollowUp leaves the
     * target as it was.
     */
    private static void writeFollowUp(Element root, PostJobParams params)
    {
        Element element = root.getOwnerDocument().createElement("followUp");
        root.appendChild(element);
        element.setAttribute("active", String.valueOf(params.isActive()));
        setAttribute(element, "type", params.getType() == null ? null : params.getType().getName());
        setAttribute(element, "name", params.getName());
        setAttribute(element, "directory", params.getDirectory() == null ? null : params.getDirectory().getPath());
        setAttribute(element, "target", params.getTargetInstrument());
        setAttribute(element, "sortBy", params.getSortByProperty());
        element.setAttribute("useConstraint", String.valueOf(params.getUseConstraint()));
        setAttribute(element, "constrainBy", params.getConstrainByProperty());
        setAttribute(element, "constrainByValue", params.getConstrainByValue());
        element.setAttribute("useMaxSteps", String.valueOf(params.getUseMaxSteps()));
        // maxSteps is written with toString, so Integer 1 becomes maxSteps="1", which readFollowUp
        // parses back with Integer.valueOf.
        setAttribute(element, "maxSteps", params.getMaxSteps());
        if (params.getSampleBean() != null)
            writeBean(element, params.getType().getSampleBeanWrapper(), params.getSampleBean());
    }

    /**
     * Only direct property children whose name the wrapper knows and marks editable are applied,
     * so read-only properties in a file are ignored. Each text is parsed by the wrapper and then
     * set on the bean.
     */
    private static void readBean(Element element, BeanWrapper wrapper, Object bean) throws Exception
    {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node node = children.item(i);
            if (!node.getNodeName().equals("property"))
                continue;
            int index = wrapper.getPropertyIndex(((Element) node).getAttribute("name"));
            if (index == -1 || !wrapper.isPropertyEditable(index))
                continue;
            // Exceptions pass through unchanged; any other Throwable, such as an Error from the
            // wrapper, is wrapped so callers need only catch Exception.
            try
            {
                wrapper.setPropertyValue(bean, index, wrapper.parsePropertyValue(index, node.getTextContent()));
            }
            catch (Exception e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new Exception(t.getMessage(), t);
            }
        }
    }

    /**
     * Writes only editable properties, the same set readBean accepts, so a written bean reads back
     * property for property.
     */
    private static void writeBean(Element element, BeanWrapper wrapper, Object bean)
    {
        for (int i = 0; i < wrapper.getPropertyCount(); i++)
        {
            if (wrapper.isPropertyEditable(i))
                addProperty(element, wrapper.getPropertyName(i), wrapper.getPropertyValue(bean, i));
        }
    }

    /**
     * A null value gets no element at all; any other value is stored as its toString text, e.g. a
     * Double of 120 as 120.0.
     */
    private static void addProperty(Element parent, String name, Object value)
    {
        if (value == null)
            return;
        Element property = parent.getOwnerDocument().createElement("property");
        property.setAttribute("name", name);
        property.setTextContent(value.toString());
        parent.appendChild(property);
    }

    /**
     * Like addProperty, skips nulls, so optional attributes are simply absent.
     */
    private static void setAttribute(Element element, String name, Object value)
    {
        if (value != null)
            element.setAttribute(name, value.toString());
    }
}
