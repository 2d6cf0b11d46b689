/*
 * INI-style configuration held as a map from section name to SettingSection. load parses text into
 * sections and items, attaching pending comment lines to the next item. save writes an optional
 * Application/Vendor header box followed by each section. The map is created lazily on the first
 * getOrCreateSection call and is a synchronized map. save is synchronized, while load is not.
 * getValue signals "absent" with null, which ConfMgrImpl relies on to fall back to preferences.
 */
package com.zenrevik.tskit.config.basic;

import com.zenrevik.tskit.log.LogMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * kw file-based config manager
 */
public class FileConfig extends BaseConfig {

	/**
	 * Stays null until a section is created. getValue and getSectionCount treat null as empty, and
	 * save returns false.
	 */
	private Map<String, SettingSection> sections;
	private boolean modified;

	public FileConfig() {
		// These defaults are overwritten if a loaded stream contains Application/Vendor header
		// lines.
		super("kwplayer for android", "www.vendor.example");
		sections = null;
		modified = false;
	}

	/**
	 * Returns an existing section when the name repeats, so two "[net]" blocks merge into one
	 * section.
	 */
	private SettingSection getOrCreateSection(String name) {
		if (sections == null) {
			sections = Collections.synchronizedMap(new HashMap<String, SettingSection>());
		} else {
			SettingSection section = sections.get(name);
			if (section != null) {
				return section;
			}
		}
		SettingSection section = new SettingSection(this, name);
		sections.put(name, section);
		return section;
	}

	/**
	 * defValue is returned only for an item that exists with a null value. A missing section or
	 * item gives null whatever defValue is.
	 */
	public final String getValue(String group, String name, String defValue) {
		if (sections == null || sections.size() == 0)
			return null;
		SettingSection section = sections.get(group);
		if (section != null) {
			SettingSection.SettingItem item = section.get(name);
			if (item != null) {
				String v = item.getValue();
				if (v != null) {
					return v;
				} else {
					return defValue;
				}
			}
		}

		return null;
	}

	/**
	 * Returns true only when the end of the stream is reached. On an IOException it returns false,
	 * but sections read so far remain. Existing sections are not cleared, so repeated loads merge.
	 */
	public boolean load(InputStream is) {
		BufferedReader r;
		try {
			r = new BufferedReader(new InputStreamReader(is, "utf-8"), 2048);
		} catch (Exception e) {
			return false;
		}
		String line;
		SettingSection section = null;
		String comment = null;

		boolean ret = false;

		while (true) {
			try {
				line = r.readLine();
				if (line == null) {
					ret = true;
					break;
				}
				line = line.trim();
				// A malformed or empty header also ends the current section, so the following
				// items fall into "default".
				if (line.startsWith("[")) {
					// 无效的分组行：丢弃当前分组与注释后继续读取
					if (!line.endsWith("]")) {
						section = null;
						comment = null;
						continue;
					}
					// The name is trimmed, so "[ net ]" opens section "net".
					String name = line.substring(1, line.length() - 1).trim();
					if (name.length() == 0) {
						section = null;
						comment = null;
						continue;
					}
					section = getOrCreateSection(name);
				} else if (line.startsWith("#")) {
					// Reads back the header box written by save; trim drops the space after the
					// colon. For example, "# Application: foo   #" gives "foo".
					int index = line.indexOf("Application:");
					if (index != -1) {
						String appName = line.substring(index + "Application:".length()).trim();
						index = appName.indexOf("#");
						if (index != -1) {
							appName = appName.substring(0, index).trim();
						}
						setApplication(appName);
						continue;
					}
					index = line.indexOf("Vendor:");
					if (index != -1) {
						String vendor = line.substring(index + "Vendor:".length()).trim();
						index = vendor.indexOf("#");
						if (index != -1) {
							vendor = vendor.substring(0, index).trim();
						}
						setVendor(vendor);
						continue;
					}

					// Other "#" lines build up one pending comment joined with CRLF, for example
					// "#a" then "#b" gives "a\r\nb".
					String result = line.substring(1);
					if (comment != null) {
						comment = comment + "\r\n" + result;
					} else {
						comment = result;
					}
					continue;
				} else if (line.length() > 0) {
					// The split is on the first '=', so "url=a=b" gives name "url" and value
					// "a=b".
					int start = line.indexOf("=");
					if (start != -1) {
						String name = line.substring(0, start).trim();
						String value = line.substring(start + 1).trim();
						// A name must start with a letter and have at least two characters: "ab"
						// and "x.y_z" pass, while "a" and "1abc" are dropped without a log. The
						// pending comment is still discarded.
						if (name.matches("^[a-zA-Z]+[\\.\\w]+$")) {
							// Items that appear before any header are grouped under "default".
							if (section == null)
								section = getOrCreateSection("default");
							SettingSection.SettingItem item = section.add(name);
							if (value.length() > 0) {
								// A value cannot contain '#'. For example "k=v # note" stores
								// value "v" and adds "note" to the item's comment.
								int index = value.indexOf("#");
								if (index != -1) {
									String valueComment = value.substring(index + 1).trim();
									if (comment != null) {
										valueComment = comment + "\r\n" + valueComment;
									}
									comment = valueComment;
									value = value.substring(0, index).trim();
								}
								item.setValue(value);
							}
							if (comment != null) {
								item.setComment(comment);
							}
						}
					} else {
						LogMgr.logWarn("BaseConfig", "invalid item line: " + line);
					}
				} else {
					// 空行保留已累积的注释
					continue;
				}
				// Reached after a header or item line. A comment therefore attaches only to the
				// next item (blank lines keep it), and a comment just before a header is lost.
				comment = null;
			} catch (IOException e) {
				break;
			}
		}

		try {
			r.close();
		} catch (Exception e) {
			LogMgr.logThrowable("BaseConfig", e);
		}
		return ret;
	}

	/**
	 * Sections are written in HashMap iteration order, not file order.
	 */
	public final synchronized boolean save(OutputStream os) {
		if (sections == null)
			return false;
		OutputStreamWriter ws;
		try {
			ws = new OutputStreamWriter(os, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return false;
		}

		boolean ret = false;

		PrintWriter pw = new PrintWriter(ws);
		try {

			// The box is 45 characters wide. Each label line is "#", 7 spaces, the text, padding,
			// then "#". Text such as "Application: " plus the name may be at most 36 characters;
			// longer text makes substring throw, which is caught below with false returned after
			// partial output. A null application still writes "Application: ", which load reads
			// back as "".
			if (getApplication() != null || getVendor() != null) {
				String sharp = "#############################################";
				pw.println(sharp);
				pw.print("#");
				pw.print(sharp.substring(1, sharp.length() - 1).replace("#", " "));
				pw.println("#");

				String app = "Application: ";
				StringBuilder sb = new StringBuilder();
				sb.append(app);
				if (getApplication() != null) {
					sb.append(getApplication());
				}
				int index = sb.length();
				pw.print("#");
				pw.print(sharp.substring(1, 1 + 7).replace("#", " "));
				pw.print(sb.toString());
				pw.print(sharp.substring(1 + 7 + index, sharp.length() - 1).replace("#", " "));
				pw.println("#");

				String vendor = "Vendor: ";
				sb = new StringBuilder();
				sb.append(vendor);
				if (getVendor() != null) {
					sb.append(getVendor());
				}
				index = sb.length();
				pw.print("#");
				pw.print(sharp.substring(1, 1 + 7).replace("#", " "));
				pw.print(sb.toString());
				pw.print(sharp.substring(1 + 7 + index, sharp.length() - 1).replace("#", " "));
				pw.println("#");

				pw.print("#");
				pw.print(sharp.substring(1, sharp.length() - 1).replace("#", " "));
				pw.println("#");
				pw.println(sharp);
			}
			// Each section is followed by a blank line and flushed, so a failure mid-way leaves
			// the earlier sections already written.
			Iterator<Entry<String, SettingSection>> it = sections.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SettingSection> entry = it.next();
				pw.print("[");
				pw.print(entry.getKey());
				pw.println("]");
				SettingSection section = entry.getValue();
				if (!section.isEmpty()) {
					Iterator<Entry<String, SettingSection.SettingItem>> iit = section.getItems().entrySet().iterator();
					while (iit.hasNext()) {
						Entry<String, SettingSection.SettingItem> it2 = iit.next();
						pw.println(it2.getValue().toString());
					}
				}
				pw.println();
				pw.flush();
			}
			ret = true;
		} catch (Exception e) {
			LogMgr.logThrowable("BaseConfig", e);
		}
		// Closing the PrintWriter also closes the caller's stream through the OutputStreamWriter.
		try {
			pw.close();
		} catch (Exception e) {
			LogMgr.logThrowable("BaseConfig", e);
		}

		try {
			ws.close();
		} catch (Exception e) {
			LogMgr.logThrowable("BaseConfig", e);
		}
		return ret;

	}

	/**
	 * Returns 0 before any section has been created.
	 */
	public int getSectionCount() {
		return sections != null ? sections.size() : 0;
	}

}
