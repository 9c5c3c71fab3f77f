/*
 * Reads a networked decoder's settings over HTTP and applies them to its Decoder and to that
 * decoder's Monitor and Segment children. initialiseFromDecoder stores the URL. isDecoderSettings
 * then runs eleven HttpTask subclasses one after another, each reading the first response line of
 * one variable into fields of this object or onto the decoder, and the run stops once a task
 * returns false. Order matters: the product code counts channels before the codec mask recounts
 * them, and the layouts-per-config stride is read before the layout names that use it. When
 * connections, commands and layouts were all read, initialiseDecoder walks the monitors, maps
 * decoder layout names to observer Layout values through the VoLayout table, and parses command
 * and connection strings into properties.
 */
package uk.org.minerio.control;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.HttpTask;
import uk.org.minerio.util.MineRioLog;
import uk.org.minerio.util.Strings;

public final class MineRioDecoderQuery
  {
  /**
   * Response text, matched ignoring case, that every task treats like a missing line, so the
   * earlier value stays in place.
   */
  private static final String UNDEFINED = "undefined";
  /**
   * Substrings looked for in a monitor command. Their presence selects live or replay for the
   * "res" property and marks the command as a CGI call whose query follows "?".
   */
  private static final String COMMAND_LIVE = "display_pic.cgi";
  private static final String COMMAND_REPLAY = "replay_pic.cgi";

  private static final String SEGMENT_SLAVEIP = "slaveip";
  private static final String SEGMENT_CAMERA = "cam";
  
  /**
   * Letters searched for in the last "/"-separated part of the product code. The digits before "H"
   * give the HDMI count and those between "H" and "C" give the composite count.
   */
  private static final String PRODUCT_CODE_HDMI_CHANNELS_TOKEN = "H";
  private static final String PRODUCT_CODE_COMPOSITE_CHANNELS_TOKEN = "C";

  private static final String COMMAND_RES = "res";
  private static final String AMPERSAND = "&";
  /**
   * Percent-encoded comma, turned back into "," so that it also splits connection pairs.
   */
  private static final String ENCODED_COMMA = "%2C";

  private Decoder _decoder;
  
  /**
   * Bits of the decompress codec mask that are examined, one per output. Bits 0 to 7 count as
   * composite outputs and bits 8 to 31 as HDMI.
   */
  private static final int MAX_DECODER_CHANNELS = 32;
  private static final int MAX_COMPOSITE_CHANNELS = 8;
  /**
   * Bit n is set when bit n of the last decompress codec mask read was set. Its cardinality is
   * compared with the sum of the two channel counts.
   */
  private final BitSet decoderChannels = new BitSet(MAX_DECODER_CHANNELS);

  /**
   * Stride of the flattened _voLayoutName list: config c owns entries c * _maxLayouts to c *
   * _maxLayouts + _maxLayouts - 1. It is zero until read, or when the decoder's value is not a
   * number, which collapses every config onto entry 0 onwards.
   */
  private int _maxLayouts;
  /**
   * Output counts, set first from the product code and then recounted from the codec mask.
   * initialiseDecoder gives the first _hdmiChannels monitor positions HDMI format.
   */
  private int _hdmiChannels;
  private int _compositeChannels;
  
  /**
   * Raw comma-split layout names for all configs. Entries may still carry double quotes, which
   * each reader strips.
   */
  private String[] _voLayoutName;
  /**
   * One connection string per segment, across all monitors in child order. It is indexed by the
   * running segment count plus the segment id minus one.
   */
  private String[] _connections;
  /**
   * Monitor command strings, indexed by monitor id minus one.
   */
  private String[] _commands;
  /**
   * Per-monitor selected config number as text, trimmed only when parsed.
   */
  private String[] _selectedConfigs;
  /**
   * Per-monitor layout number within the selected config, as text.
   */
  private String[] _layouts;
  
  // Observer to decoder layout mappings.
  
  private enum VoLayout
    {
    /**
     * Each constant pairs a decoder layout name with a default index, the observer layouts it
     * stands for and its segment count. getDefaultLayoutIndex uses the default index when no
     * config has been read, and -1 means none. Indexes can repeat: 4WAY and 10WAY both give 5, and
     * 6WAY and 12WAY both give 2. NULL has an empty name and no observer layouts.
     */
    NULL      ("",      -1, EnumSet.noneOf(Layout.class), -1),
    FULL      ("FULL",   0, EnumSet.of(Layout.SINGLE), 1),
    QUAD      ("QUAD",   1, EnumSet.of(Layout.QUAD), 4),
    FOURWAY   ("4WAY",   5, EnumSet.of(Layout.FOUR_WAY), 4),
    FIVEWAY   ("5WAY",  -1, EnumSet.of(Layout.QUAD_PIP_BL, Layout.QUAD_PIP_BR, Layout.QUAD_PIP_TL, Layout.QUAD_PIP_TR), 5),
    SIXWAY    ("6WAY",   2, EnumSet.of(Layout.SIX_WAY, Layout.SIX_WAY_WIDE), 6),
    SEVENWAY  ("7WAY",   3, EnumSet.of(Layout.FOUR_BL_PLUS_THREE, Layout.FOUR_BR_PLUS_THREE, Layout.FOUR_TL_PLUS_THREE, Layout.FOUR_TR_PLUS_THREE),7),
    NINEWAY   ("9WAY",   4, EnumSet.of(Layout.NINE_WAY), 9),
    TENWAY    ("10WAY",  5, EnumSet.of(Layout.EIGHT_PLUS_TWO_B, Layout.EIGHT_PLUS_TWO_L, Layout.EIGHT_PLUS_TWO_R, Layout.EIGHT_PLUS_TWO_T), 10),
    TWELVEWAY ("12WAY",  2, EnumSet.of(Layout.TWELVE_WAY_WIDE), 12),
    THIRTEENWAY ("13WAY", 6, EnumSet.of(Layout.TWELVE_PLUS_ONE_BL, Layout.TWELVE_PLUS_ONE_BR, Layout.TWELVE_PLUS_ONE_TL, Layout.TWELVE_PLUS_ONE_TR), 13),
    SIXTEENWAY ("16WAY", 7,EnumSet.of(Layout.SIXTEEN_WAY), 16),
    TWENTYFOURWAY ("24WAY", -1,EnumSet.of(Layout.TWENTY_FOUR_WAY_WIDE), 24),
    TWENYFIVEWAY ("25WAY", -1, EnumSet.of(Layout.TWENTY_FIVE_WAY), 25),
    THIRTYSIXWAY ("36WAY", -1, EnumSet.of(Layout.THIRTY_SIX_WAY), 36),
    PinP ("PinP", 8, EnumSet.of(Layout.SINGLE_PIP_BL, Layout.SINGLE_PIP_BR, Layout.SINGLE_PIP_TL, Layout.SINGLE_PIP_TR), 2);
    
    private final EnumSet<Layout> observerLayouts;
    private final String decoderLayout;
    private final int decoderIndex;
    private final int segments;

    private VoLayout(String decLayout, int decIndex, EnumSet<Layout> obsLayouts, int segs)
      {
      decoderLayout = decLayout;
      decoderIndex = decIndex;
      observerLayouts = obsLayouts;
      segments = segs; 
      }
    
    public String getDecoderLayout() {return decoderLayout;}
    public EnumSet<Layout> getObserverLayouts() {return observerLayouts;}
    public int getSegments() {return segments;}
    public int getIndex() {return decoderIndex;}
    
    /**
     * Exact, case-sensitive comparison. Because equals is called on the argument, the argument
     * must not be null.
     */
    public boolean isValidDecoderLayout(String decLayout)
      {
      return decLayout.equals(decoderLayout);
      }
    
    /**
     * Matches against the Layout constant names, such as "QUAD_PIP_BL", not against the decoder
     * name. A null argument matches nothing.
     */
    public boolean isValidObserverLayout(String obsLayout)  
      {
      boolean retBool = false;
      Set<Layout> layouts = observerLayouts;
      for (Layout layout : layouts)
        {
        if (layout.name().equals(obsLayout))
          {
          retBool = true;
          break;
          }
        }
      return retBool;
      }
    }
  
  /**
   * EnumSet iterates in declaration order, so lookups that stop at the first match prefer earlier
   * constants, with NULL first and PinP last.
   */
  private static final Iterable<VoLayout> _decoderLayoutSet = EnumSet.allOf(VoLayout.class);
  
  /**
   * Live mode or not.
   */
  private boolean _monitorLive;

  /**
   * Nothing is queried until initialiseFromDecoder runs. Before that, getLayoutIndex uses the
   * VoLayout defaults and the monitor lookup returns SINGLE.
   */
  public MineRioDecoderQuery(Decoder decoder)
    {
    _decoder = decoder;
    }

  public Decoder getDecoder()
    {
    return _decoder;
    }

  /**
   * Finds where the decoder name for obsLayout sits inside the monitor's selected config block and
   * returns that position, or -1 if it is absent. Example: with _maxLayouts 8 and
   * _selectedConfigs[1] "1", monitor 2 scans entries 8 to 15, and "QUAD" at entry 10 gives 2. An
   * unmatched obsLayout yields a null name, so nothing matches and -1 comes back.
   */
  public int getLayoutIndex(int monitor, String obsLayout)
    {
    int retInt = -1;
    
    // Use the decoder's configuration once it has been read, otherwise the defaults.
    if((_selectedConfigs != null) && (_voLayoutName != null))
      {
      int i;

      int k;
      try
        {
        // Get config index of selected layout.
        k = isIndexValid(_selectedConfigs, monitor - 1) ? (Integer.parseInt(_selectedConfigs[monitor - 1].trim())) * _maxLayouts : 0;
        }
      catch (NumberFormatException numberFormatException)
        {
        // A non-numeric config number falls back to config 0, the block starting at entry 0.
        k = 0;
        }
      
      String decoderLayoutId = getDecoderLayoutFromObserverLayout(obsLayout);

      // The bounds check also ends the scan early when the list is shorter than the block.
      for(i = 0; i < _maxLayouts && isIndexValid(_voLayoutName, k); i++)
        {
        String vol = _voLayoutName[k++].replace("\"", "");
        if(vol.equals(decoderLayoutId))
          {
          retInt = i;
          break;
          }
        }
      }
    else
      {
      retInt = getDefaultLayoutIndex(obsLayout);
      }
    
    return retInt;
    }
  
  /**
   * Get the observer layout from the decoder layout.
   */
public Layout getObserverLayoutFromDecoderLayout(int monitor, int decLayout)
    {
    // Reads entry config * _maxLayouts + decLayout. For example, config 1, _maxLayouts 8 and
    // decLayout 3 give entry 11. A bad monitor number or a non-numeric config gives entry 0
    // regardless of decLayout, and an entry past the end gives SINGLE.
    if(_selectedConfigs != null && _voLayoutName != null)
      {
      int k;
      try
        {
        // Get config index of selected layout.
        // Return entry from _voLayoutName list for selected layout
        k = isIndexValid(_selectedConfigs, monitor - 1) ? (Integer.parseInt(_selectedConfigs[monitor - 1].trim())) * _maxLayouts + decLayout : 0;
        }
      catch (NumberFormatException numberFormatException)
        {
        k = 0;
        }
      
      if (!isIndexValid(_voLayoutName, k))
        {
        return Layout.SINGLE;
        }
      
      // Quotes and surrounding spaces are removed before the name is compared with VoLayout names.
      String decoderLayoutId = _voLayoutName[k].replace("\"", "").trim();

      // Get corresponding observer layout id. An empty or unknown name gives SINGLE, as a missing
      // entry does.
      return !decoderLayoutId.isEmpty() && isDecoderLayoutValid(decoderLayoutId) ? getObserverLayoutFromDecoderLayout(decoderLayoutId) : Layout.SINGLE;
      }
    else
      {
      return Layout.SINGLE;
      }
    }

  /**
   * Initialise the decoder from the specified decoder URL.
   * @param url 
   */
public boolean initialiseFromDecoder(String url)
    {
    // Stored first because isDecoderSettings reads the URL back from the decoder. A null URL makes
    // it return false without any request.
    _decoder.setUrl(url);

    // Query the unit for unique settings if on line.
    if(isDecoderSettings())
      {
      // True only means every task reported success. A variable answered with "undefined" can
      // leave its array null, and in that case the monitors are not touched.
      if (isDecoderConfigured())
        {
        initialiseDecoder();
        }
      return true;
      }
    else
      {
      return false;
      }
    }
  
  /**
   * Scans every constant without stopping; the names are distinct, so at most one matches.
   * Example: "QUAD" maps to QUAD with index 1, and "QUAD_PIP_TL" maps to 5WAY, whose -1 becomes 0.
   */
  private static int getDefaultLayoutIndex(String obsLayout)
    {
    int retInt = 0;
    String decoderLayoutId = getDecoderLayoutFromObserverLayout(obsLayout);
    for (VoLayout layout : _decoderLayoutSet)
      {
      if (layout.isValidDecoderLayout(decoderLayoutId))
        {
        retInt = layout.getIndex();
        }
      }
    return retInt >= 0 ? retInt : 0;
    }
  
  /**
   * Returns the first observer layout in the EnumSet's declaration order. Throws
   * IllegalArgumentException for a name that no VoLayout maps to an observer layout (a name in no
   * VoLayout, or NULL's empty name), so callers check isDecoderLayoutValid first or expect the throw.
   */
  private static Layout getObserverLayoutFromDecoderLayout(String decLayout)
    {
    for (VoLayout layout : _decoderLayoutSet)
      {
      if (layout.isValidDecoderLayout(decLayout) && !layout.getObserverLayouts().isEmpty())
        {
        // EnumSet iterates in the Layout enum's own order, not the order given to EnumSet.of. The
        // result is therefore the lowest-ordinal member of the set.
        return layout.getObserverLayouts().iterator().next();
        }
      }
    throw new IllegalArgumentException("Unknown layout type: " + decLayout);
    }
  
  private boolean isDecoderConfigured()
    {
    // _selectedConfigs and _voLayoutName are not required here, because initialiseDecoder guards
    // its reads of them with isIndexValid.
    return (_connections != null && _commands != null && _layouts != null);
    }
  
  /**
   * Null-tolerant bounds check used when reading the decoder-supplied arrays, so short or missing
   * lists give defaults instead of exceptions.
   */
  private static boolean isIndexValid(Object[] array, int index)
    {
    return array != null && index >= 0 && index < array.length;
    }
  
  private static boolean isDecoderLayoutValid(String decLayout)
    {
    boolean retBool = false;
    for (VoLayout layout : _decoderLayoutSet)
      {
      if (layout.isValidDecoderLayout(decLayout))
        {
        retBool = true;
        break;
        }
      }    
    return retBool;
    }
  
  private static int getSegmentsFromDecoderLayout(String decLayout)
    {
    // Falls back to FULL's single segment when no constant has this name.
    int retInt = VoLayout.FULL.getSegments();
    for (VoLayout layout : _decoderLayoutSet)
      {
      if (layout.isValidDecoderLayout(decLayout))
        {
        retInt = layout.getSegments();
        break;
        }
      }    
    return retInt;
    }
  
  /**
   * Builds the decoder's supported-layout map from the first _maxLayouts names only (config 0),
   * keyed by segment count. Names with equal counts overwrite each other: 4WAY after QUAD leaves
   * only the 4WAY entry. Empty names and names in no constant are skipped, and with _maxLayouts 0
   * the map stays empty. The decoder flag at the end is set when exactly one segment count was
   * seen.
   */
  private void processDecoderSupportedLayouts(String[] vo_layout_name)
    {
    HashMap<Integer, SupportedLayout> _supportedLayouts = new HashMap<Integer, SupportedLayout>();

    // The whole list is kept for the per-monitor lookups, although only its first block is
    // processed here.
    _voLayoutName = vo_layout_name;

    // Process the volayoutname array.
    for(int j = 0; j < _maxLayouts && j < _voLayoutName.length; j++)
      {
      String decoderLayoutId = _voLayoutName[j].replace("\"", "");
      if(!decoderLayoutId.isEmpty())
        {
        // Get supported layout parameters from the decoder layout id.
        if (isDecoderLayoutValid(decoderLayoutId))
          {
          Integer key = getSegmentsFromDecoderLayout(decoderLayoutId);
          Layout layoutId = getObserverLayoutFromDecoderLayout(decoderLayoutId);
          LayoutEnum le = LayoutEnum.fromName(layoutId);
          SupportedLayout value = new SupportedLayout(le);

          _supportedLayouts.put(key, value);
          }
        }
      }

    _decoder.setSupportedLayoutsMap(_supportedLayouts);
    _decoder.setDecoderTypeEveda(_supportedLayouts.size() == 1);
    }

  private void setMaxLayoutsPerConfig(Integer maxLayouts)
    {
    _maxLayouts = maxLayouts;
    }

  // From the decompress codec mask get the decoder channel
  // type HDMI or Composite.
  private void processDecoderChannels(int decompressCodecMask)
    {
    // Bit n of the mask, counted from the least significant, sets bit n of decoderChannels.
    // Example: mask 259 (bits 0, 1 and 8) gives two composite outputs and one HDMI output. Both
    // counts are reset here, replacing any counts taken from the product code.
    int mask = decompressCodecMask;
    decoderChannels.clear();
    for(int monitor = 0; monitor < MAX_DECODER_CHANNELS; monitor++)
      {
      if((mask & 1) == 1)
        {
        decoderChannels.set(monitor);
        }
      else
        {
        decoderChannels.clear(monitor);
        }
      // Thirty-two shifts cover every bit of the int, including the sign bit. The arithmetic shift
      // only refills bits that have already been examined.
      mask = (mask >> 1);
      }
    
    _compositeChannels = 0;
    _hdmiChannels = 0;
    for(int monitor = 0; monitor < MAX_COMPOSITE_CHANNELS; monitor++)
      {
      _compositeChannels += (decoderChannels.get(monitor) ? 1 : 0);
      }
    
    for(int monitor = MAX_COMPOSITE_CHANNELS; monitor < MAX_DECODER_CHANNELS; monitor++)
      {
      _hdmiChannels += (decoderChannels.get(monitor) ? 1 : 0);
      }
    }
  
  // Reads the HDMI and composite channel counts from the last part of the product code.
  private void processProdCode(String code)
    {
    // Example: "X/2H4C" gives the last part "2H4C", with "H" at 1 and "C" at 3, so 2 HDMI and 4
    // composite. Without "H", the composite digits are read from position 0, so "X/4C" gives 4. A
    // code with no "/" leaves both counts unchanged. An unparsable number stops parsing at that
    // point and keeps whatever was set before it. The code is stored on the decoder in every case.
    String[] codeParts = code.split("/");
    if(codeParts.length >= 2)
      {
      // Upper-casing with a fixed locale makes "h" and "c" match too, whatever the default locale
      // is.
      int hdmiPos = codeParts[codeParts.length - 1].toUpperCase(Locale.ENGLISH).indexOf(PRODUCT_CODE_HDMI_CHANNELS_TOKEN);
      int compPos = codeParts[codeParts.length - 1].toUpperCase(Locale.ENGLISH).indexOf(PRODUCT_CODE_COMPOSITE_CHANNELS_TOKEN);
      try
        {
        if(hdmiPos != -1)
          {
          _hdmiChannels = Integer.parseInt(codeParts[codeParts.length - 1].substring(0, hdmiPos).trim());
          }
        if(compPos != -1 && compPos > hdmiPos)
          {
          _compositeChannels = Integer.parseInt(codeParts[codeParts.length - 1].substring(hdmiPos + 1, compPos).trim());
          }
        }
      catch (NumberFormatException numberFormatException)
        {
        }
      }
    _decoder.setProdCode(code);
    }
  
  /**
   * Holds when the two counts add up to the number of mask bits set.
   */
  private boolean isDecoderOutputChannelsOk()
    {
    return (_hdmiChannels + _compositeChannels == decoderChannels.cardinality());
    }
  
  /**
   * Always check the decoder output channels.
   * Just check the number of channels and if Composite and adjust accordingly.
   */
  private void checkDecoderOutputChannels()
    {
    // Only a mismatch with at most eight set bits and some composite outputs is adjusted; every
    // counted output then becomes composite. Example: product-code counts of 2 HDMI and 4
    // composite, with no mask bits set, become 0 and 0.
    if(!isDecoderOutputChannelsOk())
      {
      if(decoderChannels.cardinality() <= MAX_COMPOSITE_CHANNELS)
        {
        // Composite, must all be set as such.
        if (_compositeChannels > 0)
          {
          _hdmiChannels = 0;
          _compositeChannels = decoderChannels.cardinality();
          }
        }
      }
    }
  
  /**
   * Set connections for the specified array.
   * @param connections 
   */
  private void setConnections(String[] connections)
    {
    _connections = connections;
    }
  
  private void setCommands(String[] commands)
    {
    _commands = commands;
    }
  
  private void setLayouts(String[] layouts)
    {
    _layouts = layouts;
    }

  private void setVoSelectedConfigs(String[] voSelectedConfig)
    {
    _selectedConfigs = voSelectedConfig;
    }
  
  private boolean isDecoderSettings()
    {
    String url = _decoder.getUrl();
    boolean retBool = false;
    if (url != null)
      {
      // All tasks are built before any request, so a URL that cannot be formed fails before the
      // decoder is contacted.
      List<HttpTask> httpTasks = new Vector<HttpTask>();
      try
        {
        // Get number of monitors.
        httpTasks.add(new GetNCodecsTask(url));
        // Get number of segments.
        httpTasks.add(new GetNSegmentsTask(url));
        // Product type.
        httpTasks.add(new GetProductTask(url));
        // Get product code.
        httpTasks.add(new GetProdCodeTask(url));
        // Get decompress codec mask.
        httpTasks.add(new GetDecompressCodecMaskTask(url));
        // Get maximum number of layouts in a config.
        httpTasks.add(new GetVoMaxLayoutsPerConfigNameTask(url));

        // Get names for all configs.   
        httpTasks.add(new GetVoLayoutNameTask(url));

        // Get selected configuration for each monitor.
        httpTasks.add(new GetVoSelectedConfigTask(url));

        // Get segment connections.
        httpTasks.add(new GetConnectionsTask(url));
        
        // Get layouts.
        httpTasks.add(new GetLayoutsTask(url));
        
        // Get commands.
        httpTasks.add(new GetCommandsTask(url));

        // Each task runs only while all earlier ones returned true. After the first false the rest
        // are skipped and false is returned.
        retBool = true;
        for (HttpTask task : httpTasks)
          {
          if (retBool) 
            {
            retBool = task.call(); // called synchronously - blocks until done.
            }
          }
        }
      catch (MalformedURLException ex)
        {
        // A URL that cannot be formed reaches the caller as an unchecked exception, unlike an
        // unknown host, which just reports false.
        throw new RuntimeException(ex);
        }
      catch (UnknownHostException e)
        {
        // Caught before the general IOException clause because it is a subclass of it. Any other
        // I/O failure is rethrown unchecked.
        return false;
        }
      catch (IOException ex)
        {
        throw new RuntimeException(ex);
        }
      }
      return retBool;
    }

  private void initialiseDecoder()
    {
    // Monitors are taken by child position from 0 to getMonitorCount() - 1. Children that are not
    // Monitor objects are skipped but still count as positions.
    int monitors = _decoder.getMonitorCount();
    // Runs before the loop because the HDMI count decides each monitor's video format.
    checkDecoderOutputChannels();
    int mSegs = 0;
    for (int monitor = 0; monitor < monitors; monitor++)
      {
      Object o1 = _decoder.getChildAt(monitor); 
      
      if (o1 instanceof Monitor)
        {
        Monitor m = (Monitor) o1;
        
        int mId = m.getId() - 1;
        
        // Commands are looked up by monitor id, while the layouts and selected configs below use
        // the child position.
        String segCommand = isIndexValid(_commands, mId) ? _commands[mId] : "";
        
        // The first _hdmiChannels positions are HDMI: with 2 HDMI channels and 4 monitors,
        // positions 0 and 1 are HDMI and positions 2 and 3 are Composite.
        if (monitor < _hdmiChannels)
          {
          m.setVideoFormat("HDMI");
          }
        else
          {
          m.setVideoFormat("Composite");
          }
        
        try
          {
          // -1 fails isIndexValid, so a monitor missing either entry falls into the reset branch.
          int k = -1;
          if (isIndexValid(_layouts, monitor) && isIndexValid(_selectedConfigs, monitor))
            {
            // Example: layout "2" in config "1" with _maxLayouts 8 points at entry 10.
            // NumberFormatException is an IllegalArgumentException, which is why the catch below
            // covers bad numbers.
            int layoutId = Integer.parseInt(_layouts[monitor].trim());
            
            // Get config index of selected layout.
            k = Integer.parseInt(_selectedConfigs[monitor].trim()) * _maxLayouts + layoutId;
            }

          if (isIndexValid(_voLayoutName, k))
            {
            String vol = _voLayoutName[k].replace("\"", "");

            // Convert to observer layout.
            Layout layout = getObserverLayoutFromDecoderLayout(vol);
            // The LayoutEnum index becomes the layout id. getLayoutIndex, given the 1-based
            // monitor id, finds the layout's position in the monitor's selected config, and that
            // position can be -1.
            LayoutEnum le = LayoutEnum.fromName(layout);
            
            // Find layout index.
            int index = getLayoutIndex(m.getId(), le.name());
            
            // Store values.
            m.setLayoutId(le.getIndex());
            m.setLayoutIndex(index);
            }
          else
            {
            // A missing entry, a non-numeric layout or config, or a name with no observer layout
            // (the catch below) resets the monitor to layout 0.
            m.setLayoutId(0);
            m.setLayoutIndex(0);
            }
          }
        catch(IllegalArgumentException illegalArgumentException)
          {
          m.setLayoutId(0);
          m.setLayoutIndex(0);
          }
        
        // Set monitor properties.
        setMonitorProperties(m, segCommand);
        
        // Get monitor segments.
        for(int segment = 0; segment < m.getChildCount(); segment++)
          {
          Object o2 = m.getChildAt(segment);
          
          if (o2 instanceof Segment)
            {
            Segment s = (Segment) o2;
            
            int segId = s.getSegmentId();
            
            // Connections form one flat list over all monitors. mSegs counts the children of
            // earlier monitors, and segment ids are 1-based. Example: a first monitor with 4
            // children and segment id 2 on the second monitor give entry 5.
            int connectionIndex = mSegs + segId - 1;
            String segConnection = isIndexValid(_connections, connectionIndex) ? _connections[connectionIndex] : "";
            
            // Set connection properties.
            setSegmentProperties(s, segConnection);
            }
          }
        // Adds every child, Segment or not, so the offset follows child counts.
        mSegs += m.getChildCount();
        }
      }
    }
  
  /**
   * The text after "?" is parsed as "&"-separated name=value pairs. The whole command is parsed
   * when it names neither live nor replay. Pairs without exactly one "=", or with a non-numeric
   * value for a number, are ignored.
   */
  private void setMonitorProperties(Monitor m, String command)
    {
    // An empty command leaves the monitor's properties as they were.
    if(!command.isEmpty())
      {
      String s2 = command;
      // Remove the cgi execution part.
      boolean isCGI = setMonitorLiveMode(command);
      if(isCGI)
        {
        // Only the query after "?" is parsed; without "?", indexOf gives -1 and the whole command
        // is used. Example: "display_pic.cgi?res=R&nbuffers=3" sets live mode, a live resolution
        // of "R" and 3 buffers.
        s2 = command.substring(command.indexOf('?') + 1);
        }
      // Get array of property strings.
      String properties[] = s2.split(AMPERSAND);
      for(String props : properties)
        {
        // Get individual property.
        String pStrs[] = props.split("=");
        // split drops trailing empty strings, so "res=" yields one part and is skipped, as is
        // "a=b=c" with its three parts.
        if(pStrs.length == 2)
          {
          String p = pStrs[0].trim();
          String v = pStrs[1].trim();
          
          // Set the value.
          try
            {
            setMonitorProperty(m, p, v);
            }
          catch (NumberFormatException numberFormatException)
            {
            }
          }
        }
      }
    }
  
  /**
   * Sets the shared _monitorLive flag, which setMonitorProperty reads for "res". Live is tested
   * first, so a command naming both is treated as live. A command naming neither returns false and
   * leaves _monitorLive as the previous monitor set it.
   */
  private boolean setMonitorLiveMode(String command)
    {
    boolean retBool = false;
    if(command.contains(COMMAND_LIVE))
      {
      _monitorLive = true;
      retBool = true;
      }
    else
      {
      if(command.contains(COMMAND_REPLAY))
        {
        _monitorLive = false;
        retBool = true;
        }
      }
    return retBool;
    }
  
  /**
   * Pairs are comma-separated. "%2C" is decoded first so that encoded commas also split pairs, and
   * ampersands are dropped. Pairs without exactly one "=", or with a non-numeric value for a
   * number, are ignored.
   */
  private static void setSegmentProperties(Segment s, String connection)
    {
    // Example: "cam=3%2CdwellTime=10" becomes "cam=3,dwellTime=10", setting channel 3 and a dwell
    // time of 10. Ampersands are removed after decoding, so an ampersand inside a value disappears
    // too.
    if(!connection.isEmpty())
      {
      // Decode encoded commas and remove ampersands.
      String s1 = connection.replace(ENCODED_COMMA, ",");
      String s2 = s1.replace(AMPERSAND, "");
      
      // Get array of property strings.
      String properties[] = s2.split(",");
      for(String props : properties)
        {
        // Get individual property.
        String pStrs[] = props.split("=");
        if(pStrs.length == 2)
          {
          String p = pStrs[0].trim();
          String v = pStrs[1].trim();
          
          // Set the value.
          try
            {
            setSegmentProperty(s, p, v);
            }
          catch (NumberFormatException numberFormatException)
            {
            }
          }
        }
      }
    }
  
  /**
   * Keys match case-sensitively, and unknown keys are ignored. Integer values throw
   * NumberFormatException, which setMonitorProperties swallows. Boolean values never throw: any
   * text other than "true", in any case, gives false.
   */
  private void setMonitorProperty(Monitor m, String property, String value)
    {
    if(value.trim().isEmpty())
      {
      return;
      }
    if(property.equals(COMMAND_RES))
      {
      // Depends on setMonitorLiveMode having run for this command, or else on the value left by an
      // earlier monitor.
      if(_monitorLive)
        {
        m.setLiveResolution(value);
        }
      else
        {
        m.setReplayResolution(value);
        }
      }
    else if(property.equals("nbuffers"))
      {
      m.setNBuffers(Integer.parseInt(value));
      }
    else if(property.equals("format"))
      {
      m.setFormat(value);
      }
    else if(property.equals("txmode"))
      {
      m.setTxMode(value);
      }
    else if(property.equals("bandwidth"))
      {
      m.setBandwidth(Integer.parseInt(value));
      }
    else if(property.equals("wanMode"))
      {
      m.setWanModeEnabled(Boolean.parseBoolean(value));
      }
    else if(property.equals("imageFormat"))
      {
      m.setImageformat(value);
      }
    else if(property.equals("multiMode"))
      {
      m.setMultimode(Integer.parseInt(value));
      }
    else if(property.equals("showTelemetry"))
      {
      m.setShowTelemetryControls(Boolean.parseBoolean(value));
      }
    else if(property.equals("appendString"))
      {
      m.setAppendString(value);
      }
    else if(property.equals("hiAppendString"))
      {
      m.setHiAppendString(value);
      }
    else if(property.equals("medAppendString"))
      {
      m.setMedAppendString(value);
      }
    else if(property.equals("lowAppendString"))
      {
      m.setLowAppendString(value);
      }
    else if(property.equals("duration"))
      {
      m.setDuration(Integer.parseInt(value));
      }
    else if(property.equals("telemq"))
      {
      m.setTelemq(Integer.parseInt(value));
      }
    else if(property.equals("pkt_size"))
      {
      m.setPacketSize(Integer.parseInt(value));
      }
    else if(property.equals("udp_port"))
      {
      m.setUdpPort(Integer.parseInt(value));
      }
    else if(property.equals("audio"))
      {
      m.setAudio(value);
      }
    else if(property.equals("audmode"))
      {
      m.setAudmode(value);
      }
    else if(property.equals("pps"))
      {
      m.setPps(Integer.parseInt(value));
      }
    else if(property.equals("mp4rate"))
      {
      m.setMp4Rate(Integer.parseInt(value));
      }
    else if(property.equals("repcamfail"))
      {
      m.setRepcamfail(Integer.parseInt(value));
      }
    else if(property.equals("proxymode"))
      {
      m.setProxyMode(Boolean.parseBoolean(value));
      }
    else if(property.equals("proxypri"))
      {
      m.setProxyPriority(Integer.parseInt(value));
      }
    else if(property.equals("proxyretry"))
      {
      m.setProxyRetry(Integer.parseInt(value));
      }
    }
  
  /**
   * Follows the same rules as monitor properties. The segment keys "proxyMode" and "proxyRetry"
   * differ in case from the monitor keys "proxymode" and "proxyretry".
   */
  private static void setSegmentProperty(Segment s, String property, String value)
    {
    if(value.trim().isEmpty())
      {
      return;
      }
    if(property.equals(SEGMENT_SLAVEIP))
      {
      s.setAddress(value);
      }
    else if(property.equals(SEGMENT_CAMERA))
      {
      s.setChannel(Integer.parseInt(value));
      }
    else if(property.equals("proxyMode"))
      {
      s.setProxyMode(Boolean.parseBoolean(value));
      }
    else if(property.equals("proxyRetry"))
      {
      s.setProxyRetry(Integer.parseInt(value));
      }
    else if(property.equals("sequenceMask"))
      {
      s.setSequenceMask(value);
      }
    else if(property.equals("dwellTime"))
      {
      s.setDwellTime(Integer.parseInt(value));
      }
    }
  
  /**
   * Returns the decoder name of the first constant whose observer set holds a Layout with this
   * name, or null if none does. Example: "SIX_WAY_WIDE" gives "6WAY", and "SINGLE_PIP_TR" gives
   * "PinP".
   */
  private static String getDecoderLayoutFromObserverLayout(String obsLayout)
    {
    String retStr = null;
    // Iterate through the observer layouts.
    for (VoLayout layout : _decoderLayoutSet)
      {
      if (layout.isValidObserverLayout(obsLayout))
        {
        retStr = layout.getDecoderLayout();
        break;
        }
      }
    return retStr;
    }
  
  /**
   * HttpTasks for the decoder object
   */
  
  private final class GetNCodecsTask extends HttpTask
    {
    GetNCodecsTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=ncodecs")), Decoder.getConnectionTimeout());
      }

    /**
     * Only the first line is read. A non-numeric answer sets one monitor, and no line or
     * "undefined" leaves the count unchanged. Read failures close the reader, disconnect and log
     * instead of propagating.
     */
    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          int ncodecs;
          try
            {
            ncodecs = Integer.parseInt(response);
            }
          catch (NumberFormatException numberFormatException)
            {
            ncodecs = 1;
            }
          getDecoder().setMonitorCount(ncodecs);
          }

        // Closed and disconnected here on success, and again in the catch on failure, so both
        // paths release the connection.
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ignored)
          {
          }
        MineRioLog.logError(GetNCodecsTask.class, "Error attempting to retrieve ncodecs", ex);
        }
      }

    }

  /**
   * Follows the monitor-count pattern for the nsegments variable; a non-numeric answer sets one
   * segment.
   */
  private final class GetNSegmentsTask extends HttpTask
    {
    GetNSegmentsTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=nsegments")), Decoder.getConnectionTimeout());
      }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          int nsegments;
          try
            {
            nsegments = Integer.parseInt(response);
            }
          catch (NumberFormatException numberFormatException)
            {
            nsegments = 1;
            }
          getDecoder().setSegmentCount(nsegments);
          }
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ioEx)
          {
            Logger.getLogger(this.getClass()).error("", ioEx);
          }
        MineRioLog.logError(GetNSegmentsTask.class, "Error attempting to retrieve nsegments", ex);
        }
      }

    }

  /**
   * Reads the product variable and stores its trimmed text unchanged on the decoder.
   */
  private final class GetProductTask extends HttpTask
    {
    GetProductTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=product")), Decoder.getConnectionTimeout());
      }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          String product = response.trim();
          getDecoder().setProduct(product);
          }
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ioEx)
          {
            Logger.getLogger(this.getClass()).error("", ioEx);
          }
        MineRioLog.logError(GetProductTask.class, "Error attempting to retrieve product", ex);
        }
      }

    }

  /**
   * Reads the prodcode variable and passes the trimmed text to processProdCode. Its channel counts
   * stand unless the codec mask task later reads a mask and recounts them.
   */
  private final class GetProdCodeTask extends HttpTask
    {
    GetProdCodeTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=prodcode")), Decoder.getConnectionTimeout());
      }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          String code = response.trim();
          processProdCode(code);
          }
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ioEx)
          {
            Logger.getLogger(this.getClass()).error("", ioEx);
          }
        MineRioLog.logError(GetProductTask.class, "Error attempting to retrieve prodcode", ex);
        }
      }

    }

  /**
   * Only decimal text parses, so a non-numeric, hex or out-of-range answer gives mask 0, which
   * clears every channel and zeroes both counts. An absent or "undefined" answer skips
   * processDecoderChannels and keeps the product-code counts.
   */
  private final class GetDecompressCodecMaskTask extends HttpTask
    {
    GetDecompressCodecMaskTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=decompress_codec_mask")), Decoder.getConnectionTimeout());
      }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          Integer decompressCodecMask;
          try
            {
            decompressCodecMask = Integer.parseInt(response.trim());
            }
          catch (NumberFormatException numberFormatException)
            {
            decompressCodecMask = 0;
            }
          processDecoderChannels(decompressCodecMask);
          }
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ioEx)
          {
            Logger.getLogger(this.getClass()).error("", ioEx);
          }
        MineRioLog.logError(GetProductTask.class, "Error attempting to retrieve decompress_codec_mask", ex);
        }
      }

    }

  /**
   * A non-numeric answer gives 0 layouts per config, so every config block starts at entry 0 and
   * processDecoderSupportedLayouts handles no names. This task runs before the layout names task,
   * whose processing reads this stride.
   */
  private final class GetVoMaxLayoutsPerConfigNameTask extends HttpTask
    {
    GetVoMaxLayoutsPerConfigNameTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=vo_max_layouts_per_config")), Decoder.getConnectionTimeout());
      }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          Integer maxLayouts;
          try
            {
            maxLayouts = Integer.parseInt(response.trim());
            }
          catch (NumberFormatException numberFormatException)
            {
            maxLayouts = 0;
            }
          setMaxLayoutsPerConfig(maxLayouts);
          }
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ioEx)
          {
            Logger.getLogger(this.getClass()).error("", ioEx);
          }
        MineRioLog.logError(GetProductTask.class, "Error attempting to retrieve vo_max_layouts_per_config", ex);
        }
      }

    }

  /**
   * Splits on every comma after trimming the whole line, so entries keep their quotes and any
   * spaces, and readers strip the quotes. The split array replaces _voLayoutName, and the
   * supported layouts are rebuilt at once.
   */
  private final class GetVoLayoutNameTask extends HttpTask
    {
    GetVoLayoutNameTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=vo_layout_name[]")), Decoder.getConnectionTimeout());
      }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          String vo_layout_name[] = response.trim().split(",");
          processDecoderSupportedLayouts(vo_layout_name);
          }
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ioEx)
          {
            Logger.getLogger(this.getClass()).error("", ioEx);
          }
        MineRioLog.logError(GetProductTask.class, "Error attempting to retrieve vo_layout_name[]", ex);
        }
      }

    }

  /**
   * Stores the comma-split entries untrimmed; each parse site trims them before calling
   * Integer.parseInt.
   */
  private final class GetVoSelectedConfigTask extends HttpTask
    {
    GetVoSelectedConfigTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=vo_selected_config[]")), Decoder.getConnectionTimeout());
      }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          String vo_selected_config[] = response.trim().split(",");
          setVoSelectedConfigs(vo_selected_config);          
          }
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ioEx)
          {
            Logger.getLogger(this.getClass()).error("", ioEx);
          }
        MineRioLog.logError(GetProductTask.class, "Error attempting to retrieve vo_selected_config[]", ex);
        }
      }

    }

  /**
   * Splits on a quote followed by a comma rather than on a bare comma, so commas inside one quoted
   * connection string survive. Example: "cam=1,dwellTime=5","cam=2" gives cam=1,dwellTime=5 and
   * cam=2 once quotes are removed and entries are trimmed.
   */
  private final class GetConnectionsTask extends HttpTask
    {
    GetConnectionsTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=connections[]")), Decoder.getConnectionTimeout());
      }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          int i = 0;
          String connections1[] = response.split("\",");
          String connections[] = new String[connections1.length];
          for(String s : connections1)
            {
            connections[i++] = s.replace("\"", "").trim();
            }
          setConnections(connections);
          }
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ioEx)
          {
            Logger.getLogger(this.getClass()).error("", ioEx);
          }
        MineRioLog.logError(GetProductTask.class, "Error attempting to retrieve connections[]", ex);
        }
      }

    }

  /**
   * Unlike connections, commands split on every comma. Each entry then loses its quotes and outer
   * spaces, and is indexed by monitor id minus one.
   */
  private final class GetCommandsTask extends HttpTask
    {
    GetCommandsTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=commands[]")), Decoder.getConnectionTimeout());
      }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          int i = 0;
          String commands1[] = response.trim().split(",");
          String commands[] = new String[commands1.length];
          for(String s : commands1)
            {
            commands[i++] = s.replace("\"", "").trim();
            }
          setCommands(commands);          
          }
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ioEx)
          {
            Logger.getLogger(this.getClass()).error("", ioEx);
          }
        MineRioLog.logError(GetProductTask.class, "Error attempting to retrieve commands[]", ex);
        }
      }

    }

  /**
   * Stores the comma-split layout numbers as text, one per monitor position; initialiseDecoder
   * trims and parses each one.
   */
  private final class GetLayoutsTask extends HttpTask
    {
    GetLayoutsTask(String url) throws MalformedURLException
      {
      super(ConnectionFactories.fromURL(new URL("http://" + url + "/variable.cgi?variable=layouts[]")), Decoder.getConnectionTimeout());
      }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection)
      {
      BufferedReader br = null;
      try
        {
        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
        String response = br.readLine();
        if ((response != null) && (!Strings.equalsIgnoreCase(response, UNDEFINED)))
          {
          String layouts[] = response.trim().split(",");
          setLayouts(layouts);
          }
        br.close();
        httpURLConnection.disconnect();
        }
      catch (IOException ex)
        {
        try
          {
          if (br != null)
            {
            br.close();
            }
          httpURLConnection.disconnect();
          }
        catch (IOException ioEx)
          {
            Logger.getLogger(this.getClass()).error("", ioEx);
          }
        MineRioLog.logError(GetProductTask.class, "Error attempting to retrieve layouts[]", ex);
        }
      }

    }

  }
