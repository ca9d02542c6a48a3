/*
 * Turns XML documents returned by the camera into Java objects: a settings tree, a list of videos,
 * one video's details and the camera status. Each public parse method opens a pull parser without
 * namespace processing, moves to the root tag and hands off to a matching read method, closing the
 * stream in a finally block. Settings become nested Section objects whose items are Sections,
 * Presets or per-setting HashMaps with keys such as name, type, edit and value, each map pointing
 * back at its parent. readSection also records the selected preset index in the instance field
 * currentPreset, and that value stays on the instance between parses.
 */
package com.cydenia.kvideo;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 <VideoSettings>
  <Video_Returned>4wg4h3t5</Video_Returned>
 </VideoSettings>

 <CameraSettings>
  <Section name="General"> 
 	<Current_Camera_Profile/>
  	<Presets>
  	 <Preset name="Preset_1" id="1" Editable="YES">
    	<Brightness type="int" editable="NO">-18</Brightness>
    	<Video_Size type="enum" vals="1280x720/1824x944/1440x1080/1920x1080" editable="YES">1280x720</Video_Size>
    	<Video_Quality type="enum" vals="1/10,2/15,3/20,4/25,5/30,6/35,7/45,8/55,9/65,10/Auto/0" editable="YES">8</Video_Quality>
    	<Timestamp_Format type="enum" vals="Date_MM_YY/Time_12H/Time_24H" editable="YES">Date_MM_YY</Timestamp_Format>
    	<GPS type="bool" editable="YES">YES</GPS>
     	<Field_of_View type="enum" vals="Level_1/Level_2/Level_3/Level_4/Level_5/Level_6/Level_7" editable="YES">Level_3</Field_of_View>
     	<Audio_Recording type="bool" editable="YES">YES</Audio_Recording>
     	<Video_Segmentation type="enum" vals="never/60sec/90sec/120sec/180sec" editable="YES">never</Video_Segmentation>
    </Preset>
   
    ...
	</Presets>
  </Section>
 </CameraSettings>
 */

public class CameraXMLParser {
	/**
	 * Gates the Log.i tracing in the read methods; readCameraStatus logs through KUtils instead.
	 */
	private static boolean DEBUG = false;
	private static final String TAG = "CameraXMLParser";
	// We don't use namespaces
	private static final String ns = null;
	/**
	 * Index of the preset named by the most recent Current_Preset tag that passed readSection's
	 * range check; otherwise it keeps 0 or the value from an earlier parse on this instance.
	 */
	public int currentPreset = 0;

	/**
	 * Expects CameraSettings as the root element, and require throws XmlPullParserException
	 * otherwise. Passing a null encoding to setInput lets the parser detect it from the stream.
	 */
	public ArrayList<Object> parse(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// nextTag skips the prolog and whitespace to land on the root start tag, which the
			// read method's require then checks.
			parser.nextTag();
			return readSettings(parser);
		} finally {
			// The stream is closed even when parsing throws, so callers must not read from it
			// afterwards.
			in.close();
		}
	}
	
	/**
	 * Uses the same setup as parse, for a root Videos element whose Video children each hold one
	 * identifier as text.
	 */
	public ArrayList<CameraRequestHelper.Video> parseVideoList(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return readVideoList(parser);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Uses the same setup as parse, for a root VideoDetails element with one text child per field.
	 */
	public CameraRequestHelper.VideoDetails parseVideoDetails(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return readVideoDetails(parser);
		} finally {
			in.close();
		}
	}
	
	/**
	 * This one can be static because readCameraStatus touches no instance state.
	 */
	public static CameraRequestHelper.CameraStatus parseCameraStatus(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return readCameraStatus(parser);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Only Section children are kept, in document order, and each top-level Section gets a null
	 * parent.
	 */
	private ArrayList<Object> readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<Object> tmpElems = new ArrayList<Object>();
		if (DEBUG)
			Log.i(TAG, "readSettings");
		parser.require(XmlPullParser.START_TAG, ns, "CameraSettings");
		// next() returns END_TAG only at CameraSettings' own end, because each child Section is
		// consumed up to its end tag by readSection and every other element by skip. Text and
		// whitespace events are passed over by the check below.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("Section")) {
				tmpElems.add(readSection(null,parser));
			} else {
				skip(parser);
			}
		}
		if (DEBUG)
			Log.i(TAG, "Done CameraSettings tag"); 
		
		return tmpElems;
	}
	
	/**
	 * Keeps one Video per Video child in document order; any other child element is skipped along
	 * with its contents.
	 */
	private ArrayList<CameraRequestHelper.Video> readVideoList(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<CameraRequestHelper.Video> tmpElems = new ArrayList<CameraRequestHelper.Video>();
		if (DEBUG)
			Log.i(TAG, "readVideoList");
		parser.require(XmlPullParser.START_TAG, ns, "Videos");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("Video")) {
				tmpElems.add(readVideo(null,parser));
			} else {
				skip(parser);
			}
		}
		if (DEBUG)
			Log.i(TAG, "Done CameraSettings tag"); 
		
		return tmpElems;
	}
	
	/**
	 * Collects the six known child tags as text in any order. If a tag repeats, the last one wins,
	 * and unknown tags are skipped.
	 */
	private CameraRequestHelper.VideoDetails readVideoDetails(XmlPullParser parser) throws XmlPullParserException, IOException {
		CameraRequestHelper.VideoDetails videoDetails;
		ArrayList<Object> tmpElems = new ArrayList<Object>();
		if (DEBUG)
			Log.i(TAG, "readVideoDetails");
		parser.require(XmlPullParser.START_TAG, ns, "VideoDetails");
		// Defaults are empty strings, so a missing tag yields "" rather than null.
		String file_name = "";
		String file_url = "";
		String file_time = "";
		String file_size = "";
		String duration = "";
		String emergency = "";
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("file_name")) {
				file_name = readText(parser);
			} else if (name.equals("file_url")) {
				file_url = readText(parser);
			} else if (name.equals("file_time")) {
				file_time = readText(parser);
			} else if (name.equals("file_size")) {
				file_size = readText(parser);
			} else if (name.equals("duration")) {
				duration = readText(parser);
			} else if (name.equals("emergency")) {
				emergency = readText(parser);
			} else {
				skip(parser);
			}
		}
		if (DEBUG)
			Log.i(TAG, "Done VideoDetails tag"); 
		
		// An empty or absent file_size selects the constructor without a size. Emergency is true
		// only for the exact text "1", so "0", "true" or a missing tag all give false.
		if (file_size.length() > 0) {
			videoDetails = new CameraRequestHelper.VideoDetails(file_name, file_url, file_size, duration, file_time, emergency.equals("1"));
		}
		else {
			videoDetails = new CameraRequestHelper.VideoDetails(file_name, file_url, duration, file_time, emergency.equals("1"));
		}
		
		return videoDetails;
	}
	
	/**
	 * Reads the CameraStatus children in any order into locals and builds one CameraStatus at the
	 * end tag; for a repeated tag, the last one wins.
	 */
	private static CameraRequestHelper.CameraStatus readCameraStatus(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<Object> tmpElems = new ArrayList<Object>();
		parser.require(XmlPullParser.START_TAG, ns, "CameraStatus");
		// The GPS values stay null when the gps tag is absent, while the text fields default to
		// "". Any attribute read below also yields null when that attribute is missing, replacing
		// the "" default.
		String gpsAssistDate = null;
		String gpsFixType = null;
		String sdcardCapacity = "";
		String sdcardFree = "";
		String temperature = "";
		String fwVersion = "";
		String model = "";
		String calibrated = "";
		String battery = "";
		Boolean disp_battery = false;
		String recording = "";
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("gps")) {
				gpsAssistDate = parser.getAttributeValue(null,"aa_date");
				gpsFixType = parser.getAttributeValue(null,"fix_type");
				// The gps text, like the info text further down, is read only to move the parser
				// onto the end tag, and its content is dropped.
				readText(parser);
			} else if (name.equals("sd_card")) {
				sdcardCapacity = parser.getAttributeValue(null,"capacity");
				// sd_card carries the capacity as an attribute and the free space as its text.
				sdcardFree = readText(parser);
			} else if (name.equals("temperature")) {
				temperature = readText(parser);
			} else if (name.equals("info")) {
				fwVersion = parser.getAttributeValue(null,"firmware_version");
				model = parser.getAttributeValue(null,"model");
				readText(parser);
			} else if (name.equals("calibrated")) {
				calibrated = readText(parser);
			} else if (name.equals("battery_level")) {
				String display = parser.getAttributeValue(null,"visible");
				KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE,TAG,"display: " + display + ".");
				// Only the exact lowercase "yes" turns the battery display on; null, "YES" or any
				// other value leaves it false.
				if (display != null && display.equals("yes")) {
					KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "display battery");
					disp_battery = true;
				}
				battery = readText(parser);
			} else if (name.equals("recording")) {
				recording = readText(parser);
			} else {
				skip(parser);
			}
		}
		return new CameraRequestHelper.CameraStatus(gpsAssistDate,gpsFixType,sdcardCapacity,sdcardFree,temperature,fwVersion,model,calibrated,battery,disp_battery,recording);
	}
	
	/**
	 * Builds a Section from the current Section start tag and passes it as parent to nested
	 * Sections and Presets, so the tree can be walked upward. The Section is created before its
	 * children are read and elems is filled in place, so children link to it while it is still
	 * being populated.
	 */
	private Section readSection(Object parent,XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "Section");
		String sectionName = parser.getAttributeValue(null,"name");
		ArrayList<Object> elems = new ArrayList<Object>();
		Presets p = null;
		Section sec = new Section(sectionName,elems,parent);
		if (DEBUG)
			Log.i(TAG, "readSection"); 
		// The loop ends at this Section's own end tag, since each nested Section recurses and
		// consumes its own subtree.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagname = parser.getName();
			if (tagname.equals("Section")) {
				elems.add(readSection(sec,parser));	
			} else if (tagname.equals("Presets")) {
				// p holds the latest Presets read in this Section, so a later Current_Preset tag
				// can look up the selected preset.
				p = readPresets(sec,parser);
				elems.add(p);
			} else {
				// Leaf settings branch on their type attribute. A missing type becomes "unknown"
				// and falls through to the generic branch at the end.
				String type = parser.getAttributeValue(null,"type");
				if (DEBUG)
					Log.i(TAG, tagname + " of type " + type); 
				if (type == null)
					type = "unknown"; // type can be null for Page tags... in Settings :-(
				if (type.equals("enum")) {
					// The vals list is stored raw and unsplit, e.g.
					// "never/60sec/90sec/120sec/180sec". The warning entries are null when their
					// attributes are absent.
					Map<String,Object> dict = new HashMap<String,Object>();					
					String vals = parser.getAttributeValue(null,"vals");
					dict.put("parent",sec);
					dict.put("vals",vals);
					dict.put("name",tagname);
					dict.put("type", type);
					// not sure if all items will have these extra properties, so how to access them?
					String editable = parser.getAttributeValue(null,"editable");
					dict.put("edit", editable);
					String warning = parser.getAttributeValue(null,"warning");
					dict.put("warning", warning);
					String warning_before = parser.getAttributeValue(null,"warning_before");
					dict.put("warning_before", warning_before);
					String warning_after = parser.getAttributeValue(null,"warning_after");
					dict.put("warning_after", warning_after);
					String tmpStr = readText(parser);
					dict.put("value",tmpStr);
					elems.add(dict);
				} else {
					if (type.equals("int")) {
						Map<String,Object> dict = new HashMap<String,Object>();
						dict.put("parent",sec);
						// min and max are kept as raw strings, null when absent, and are not
						// parsed or checked against the value.
						String min = parser.getAttributeValue(null,"min");
						String max = parser.getAttributeValue(null,"max");
						dict.put("min",min);
						dict.put("max",max);
						dict.put("name",tagname);
						dict.put("type", type);
						String editable = parser.getAttributeValue(null,"editable");
						dict.put("edit", editable);
						String tmpStr = readText(parser);
						dict.put("value",tmpStr);
						elems.add(dict);
					} else {
						if (type.equals("bool")) {
							Map<String,Object> dict = new HashMap<String,Object>();
							dict.put("parent",sec);
							dict.put("name",tagname);
							dict.put("type", type);
							String editable = parser.getAttributeValue(null,"editable");
							dict.put("edit", editable);
							String warning = parser.getAttributeValue(null,"warning");
							dict.put("warning", warning);
							String warning_before = parser.getAttributeValue(null,"warning_before");
							dict.put("warning_before", warning_before);
							String warning_after = parser.getAttributeValue(null,"warning_after");
							dict.put("warning_after", warning_after);
							String tmpStr = readText(parser);
							dict.put("value",tmpStr);
							elems.add(dict);
						} else {
							if (type.equals("string")) {
								Map<String,Object> dict = new HashMap<String,Object>();
								dict.put("parent",sec);
								dict.put("name",tagname);
								dict.put("type", type);
								String editable = parser.getAttributeValue(null,"editable");
								dict.put("edit", editable);
								// The XML attributes are camelCase maxLen and minLen, while the
								// map keys are lowercase maxlen and minlen.
								String maxlen = parser.getAttributeValue(null,"maxLen");
								dict.put("maxlen", maxlen);
								String minlen = parser.getAttributeValue(null,"minLen");
								dict.put("minlen", minlen);
								String tmpStr = readText(parser);
								dict.put("value",tmpStr);
								elems.add(dict);
							} else {
								// Both roi types share one shape: edit, min and max, all as raw
								// strings.
								if (type.equals("roi_trapezium") || type.equals("roi_horz_hood")) {
									Map<String,Object> dict = new HashMap<String,Object>();
									dict.put("parent",sec);
									dict.put("name", tagname);
									dict.put("type", type);
									String editable = parser.getAttributeValue(null,"editable");
									dict.put("edit", editable);
									String min = parser.getAttributeValue(null,"min");
									dict.put("min",min);
									String max = parser.getAttributeValue(null,"max");
									dict.put("max",max);
									String tmpStr = readText(parser);
									dict.put("value",tmpStr);
									elems.add(dict);
								} else {
									// Any other type, including "unknown", keeps its type string
									// as given and stores only name, edit and value.
									Map<String,Object> dict = new HashMap<String,Object>();
									dict.put("parent",sec);
									dict.put("name", tagname);
									dict.put("type", type);
									String editable = parser.getAttributeValue(null,"editable");
									dict.put("edit", editable);
									String tmpStr = readText(parser);
									dict.put("value",tmpStr);
									// for Current_Preset we do not put dict into elems but take the values from the selected preset (replace item)
									if (tagname.equals("Current_Preset")) {
										// The swap needs a Presets element earlier in the same
										// Section. If Current_Preset comes first, or its index is
										// not below the preset count, the tag adds nothing. A
										// non-numeric value makes parseInt throw
										// NumberFormatException, which ends the whole parse.
										if (p != null) {
											int cp = Integer.parseInt(tmpStr);
											if (cp < p.items.size()) {
												// let's set the current preset here for easy access to it
												currentPreset = cp;
												// Example: with three presets and text "1", the
												// second Preset's setting maps are appended to this
												// Section after the Presets object. They are the
												// same map objects, so their parent entry is still
												// the Preset, not this Section.
												Preset selectedPreset = (Preset) p.items.get(cp); // the currently selected preset
												p.currentPreset = cp;
												for (int i = 0; i < selectedPreset.items.size(); i++) {
													elems.add(selectedPreset.items.get(i)); // add preset's items to elems
												}
											}
										}
									} else {
										// it's not a Current_Preset tag
										elems.add(dict);
									}
								}
							}
						}
					}
				}
			}
		}
		if (DEBUG)
			Log.i(TAG, "Done Section tag"); 
		return sec;
	}
	
	/**
	 * Returns a Video wrapping the element's text; an empty Video element gives an empty string.
	 */
	private CameraRequestHelper.Video readVideo(Object parent, XmlPullParser parser) throws XmlPullParserException, IOException {
		//<Video>e41d7f730b95be544d607af187a88e9a</Video>
		parser.require(XmlPullParser.START_TAG, ns, "Video");
		if (DEBUG)
			Log.i(TAG, "readVideo");
		String tmpStr = readText(parser);
		if (DEBUG)
			Log.i(TAG, "Done Video tag");
		return new CameraRequestHelper.Video(tmpStr);
	}
	
	/**
	 * Collects one Preset per Preset child in document order, so the index used by Current_Preset
	 * is the position in items, not the id attribute: Preset_1 with id 1 sits at index 0.
	 */
	private Presets readPresets(Section section,XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<Object> items = new ArrayList<Object>();
		Presets p = new Presets(items,section);
		if (DEBUG)
			Log.i(TAG, "readPresets"); 
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("Preset")) {
				items.add(readSinglePreset(p,parser));
			}
		}
		if (DEBUG)
			Log.i(TAG, "Done Presets tag"); 
		return p;
	}
	
	private Preset readSinglePreset(Presets presets, XmlPullParser parser) throws XmlPullParserException, IOException {
		//<Preset name="Preset_1" id="1" Editable="YES">
	    //<Brightness type="int" min="-18" max="17" editable="YES">0</Brightness>
	    //<Video_Size type="enum" vals="1280x720/1824x944/1440x1080/1920x1080" editable="YES">1280x720</Video_Size>
	    //<Video_Quality type="enum" vals="1/10,2/15,3/20,4/25,5/30,6/35,7/45,8/55,9/65,10/Auto/0" editable="YES">10</Video_Quality>
	    //<Timestamp_Format type="enum" vals="not_present/Date_MM_YY/Date_MM_DD/Date_DD_MM/Time_12H/Time_24H" editable="YES">not_present</Timestamp_Format>
	    //<GPS type="bool" editable="YES">NO</GPS>
	    //<Field_of_View type="enum" vals="Level_1/Level_2/Level_3/Level_4/Level_5/Level_6/Level_7" editable="YES">Level_3</Field_of_View>
	    //<Audio_Recording type="bool" editable="YES">YES</Audio_Recording>
	    //<Video_Segmentation type="enum" vals="never/60sec/90sec/120sec/180sec" editable="YES">never</Video_Segmentation>
  		//</Preset>
		String name = parser.getAttributeValue(null,"name");
		String id = parser.getAttributeValue(null,"id");
		// The flag is looked up in lowercase first, then as "Editable" as in the sample. Only the
		// exact "YES" makes the Preset editable, and a missing attribute gives false.
		String editable = parser.getAttributeValue(null,"editable");
		if (editable == null)
			editable = parser.getAttributeValue(null,"Editable");
		
		ArrayList<Object> attributes = new ArrayList<Object>();
		// A missing or non-numeric id makes parseInt throw NumberFormatException before any
		// setting is read.
		Preset p = new Preset(name,Integer.parseInt(id),"YES".equals(editable),attributes,presets);
		if (DEBUG)
			Log.i(TAG, "readSinglePreset");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagname = parser.getName();
			String type = parser.getAttributeValue(null,"type");
			if (type == null)
				type = "unknown";
			if (DEBUG)
				Log.i(TAG, "Preset " + tagname + " of type " + type); 
			// Each setting's edit entry is the Preset's editable string, not the setting's own
			// editable attribute, so all settings in one Preset share it and it may be null.
			if (type.equals("enum")) {
				Map<String,Object> dict = new HashMap<String,Object>();				
				String vals = parser.getAttributeValue(null,"vals");
				dict.put("parent",p);
				dict.put("vals",vals);
				dict.put("name",tagname);
				dict.put("type", type);
				dict.put("edit", editable);
				String tmpStr = readText(parser);
				dict.put("value",tmpStr);
				attributes.add(dict);
			} else {
				if (type.equals("int")) {
					Map<String,Object> dict = new HashMap<String,Object>();
					dict.put("parent",p);
					String min = parser.getAttributeValue(null,"min");
					String max = parser.getAttributeValue(null,"max");
					dict.put("min",min);
					dict.put("max",max);
					dict.put("name",tagname);
					dict.put("type", type);
					dict.put("edit", editable);
					String tmpStr = readText(parser);
					dict.put("value",tmpStr);
					attributes.add(dict);
				} else {
					if (type.equals("bool")) {
						Map<String,Object> dict = new HashMap<String,Object>();
						dict.put("parent",p);
						dict.put("name",tagname);
						dict.put("type", type);
						dict.put("edit", editable);
						String tmpStr = readText(parser);
						dict.put("value",tmpStr);
						attributes.add(dict);
					} else {
						if (type.equals("string")) {
							Map<String,Object> dict = new HashMap<String,Object>();
							dict.put("parent",p);
							dict.put("name",tagname);
							dict.put("type", type);
							dict.put("edit", editable);
							// Only maxLen is kept here; unlike in readSection, no minlen entry is
							// stored.
							String maxlen = parser.getAttributeValue(null,"maxLen");
							dict.put("maxlen", maxlen);
							String tmpStr = readText(parser);
							dict.put("value",tmpStr);
							attributes.add(dict);
						} else {
							// Unknown type, treat it as string anyhow
							Map<String,Object> dict = new HashMap<String,Object>();
							dict.put("parent",p);
							dict.put("name",tagname);
							// The stored type is "unknown" whatever the attribute said, so an
							// roi_trapezium setting is recorded as "unknown" here, unlike in
							// readSection.
							dict.put("type", "unknown");
							dict.put("edit", editable);
							String tmpStr = readText(parser);
							dict.put("value",tmpStr);
							attributes.add(dict);
						}
					}
				}
			}
		}
		if (DEBUG)
			Log.i(TAG, "Done preset");
		return p;
	}
	
	
	// Extracts the text value of the current tag.
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// For an empty element, next() yields END_TAG and "" is returned with the parser already
		// on the closing tag. For text-only content, nextTag moves onto the closing tag. In both
		// cases the caller's loop then steps past the element.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
  
	/**
	 * Consumes the current element and all its descendants by counting depth. For example,
	 * starting on a in <a><b/></a>, depth goes 1, 2, 1, 0 and the parser stops on a's end tag.
	 * Calling it when not on a start tag throws IllegalStateException.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		if (DEBUG)
			Log.i(TAG, "skip"); 
    	int depth = 1;
    	while (depth != 0) {
    		switch (parser.next()) {
    			case XmlPullParser.END_TAG:
    				depth--;
    				break;
    			case XmlPullParser.START_TAG:
    				depth++;
    				break;
    		}
    	}
	}
	
	/**
	 * A serializable node of the settings tree: items holds nested Sections, Presets and setting
	 * maps, and parent is the enclosing Section, or null at top level.
	 */
	public static class Section implements Serializable {
		private static final long serialVersionUID = 1;
		public final String name;
		public final ArrayList<Object> items;
		public final Object parent; // to forward decl for other than toplevel
		
		public Section(String name, ArrayList<Object> elements, Object section) {
			this.name = name;
			this.items = elements;
			parent = section;
		}
	};

	public static class menuItem implements Serializable {
		private static final long serialVersionUID = 1;
		public final String name;
		public final String type;
		// a menuItem has one or several attributes
		// each attribute is also a dict with all the info (name, vals, type etc)
		public final ArrayList<Object> attributes;

		public menuItem(String nam, String typ, ArrayList<Object> attribs) {
			name = nam;
			type = typ;
			attributes = attribs;
		}
	};
	
	/**
	 * id is the parsed id attribute, editable is true only for "YES", items are the setting maps
	 * and parent is the owning Presets.
	 */
	public static class Preset implements Serializable {
		private static final long serialVersionUID = 1;
		public final String name;
		public final int id;
		public final boolean editable;
		public final ArrayList<Object> items;
		public final Presets parent; // to forward decl for other than toplevel

		public Preset(String nam, int anId, boolean _editable, ArrayList<Object> elements, Presets section) {
			name = nam;
			id = anId;
			editable = _editable;
			items = elements;
			parent = section;
		}
	};
	
	/**
	 * items holds Preset objects in document order; currentPreset stays 0 unless a Current_Preset
	 * tag selects an index in range.
	 */
	public static class Presets implements Serializable {
		private static final long serialVersionUID = 1;
		public int currentPreset; // current preset, set by readSection when it reads the Current_Preset tag
		public final ArrayList<Object> items;
		public final Section parent; // to forward decl for other than toplevel
		
		public Presets(ArrayList<Object> elements, Section section) {
			items = elements;
			parent = section;
		}
	};
	
	public static class MyEnum implements Serializable {
		private static final long serialVersionUID = 1;
		public final String name; // the real name or string
		public final boolean selected;
		public final Object parent; // to forward decl for other than toplevel
		
		public MyEnum(String _name, boolean _selected, Object _parent) {
			name = _name;
			selected = _selected;
			parent = _parent;
		}
	};
}
