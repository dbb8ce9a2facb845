/*
 * Turns a tab-separated backup listing, split into bracketed sections, into a BackupContent
 * holding a folder/file tree and the received shares. parse reads the body line by line, and each
 * header line switches the section whose row parser handles the lines that follow. Folder and file
 * rows are linked through one map from folder ID to IsFile, kept for a single call, so a folder
 * can be named as a parent before its own row arrives. Afterwards, my-share names are copied onto
 * their folders and the first folder row becomes the root.
 */
package com.dalrera.is.httplib;

import com.google.api.client.http.HttpParser;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.Types;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalrera.is.httplib.entity.BackupContent;
import com.dalrera.is.httplib.entity.IsFile;
import com.dalrera.is.httplib.entity.MyShareFile;
import com.dalrera.is.httplib.entity.RcvdFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BackupContentParser implements HttpParser{
	private final static String TAG = "BackupContentParser";
	
	/**
	 * Headers are compared ignoring case; rows under TIMESTAMPS, CANCELED_RECEIVERS, NEW_RECEIVERS
	 * and END are read but dropped, since no row parser handles those sections.
	 */
	public final static String TAG_FOLDERS = "[FOLDERS]";
	public final static String TAG_FILES = "[FILES]";
	public final static String TAG_END = "[END]";
	public final static String TAG_MY_SHARES = "[MY_SHARES]";
	public final static String TAG_RCVD_SHARES = "[RCVD_SHARES]";
	public final static String TAG_TIMESTAMPS = "[TIMESTAMPS]";
	public final static String TAG_CANCELED_RECEIVERS = "[CANCELED_RECEIVERS]";
	public final static String TAG_NEW_RECEIVERS = "[NEW_RECEIVERS]";
	
	/**
	 * Codes for the current section; parse starts at -1, so rows before the first header are
	 * ignored.
	 */
	private final static int PARSER_TAG_FOLDERS = 0;
	private final static int PARSER_TAG_FILES = 1;
	private final static int PARSER_TAG_END = 2;
	private final static int PARSER_TAG_MY_SHARES = 3;
	private final static int PARSER_TAG_RCVD_SHARES = 4;
	private final static int PARSER_TAG_TIMESTAMPS = 5;
	private final static int PARSER_TAG_CANCELED_RECEIVERS = 6;
	private final static int PARSER_TAG_NEW_RECEIVERS = 7;
	
	private String contentType = "X-OVB/BackupContentTxt; charset=utf-8";
	/**
	 * Reads the file rows' modification column in the JVM's default time zone; a one-digit hour is
	 * accepted.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd H:mm:ss");
	
	@Override
	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	
	/**
	 * dataClass is built with Types.newInstance and must be BackupContent or a subclass. Returns
	 * null when the body has no folder rows. The stream is closed on every exit, including a
	 * NumberFormatException thrown by a bad received-share row.
	 */
	@Override
	public <T> T parse(HttpResponse response, Class<T> dataClass) throws IOException {
		T result = Types.newInstance(dataClass);
		
		if(!(result instanceof BackupContent)){
			throw new IllegalArgumentException("["+TAG+"] can return only type of [BackupContent]");
		}
		
		BackupContent backupContent = (BackupContent) result;
		Map<String, IsFile> mapIsFiles = Maps.newHashMap();
		List<RcvdFile> receivedShares = Lists.newArrayList();
		List<MyShareFile> myShares = Lists.newArrayList();
		
		InputStream is;
		// In debug mode the whole body is held in memory for logging, then re-read from bytes made
		// with the platform default charset.
		if(HttpLibConfig.SINGLETON.isDebugOn()){
			String s = response.parseAsString();
			HttpLibConfig.SINGLETON.getLogger().d(TAG, s);
			is = new ByteArrayInputStream(s.getBytes());
		}else{
			is = response.getContent();
		}
		
		try{
			int parserTag = -1;
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			boolean gotRootFile = false;
			IsFile root = null;
			String line = in.readLine();
			// A header line sets the section and is replaced by the next line, which then falls
			// through to be handled as a row of that section.
			while(line != null){
				line = line.trim();
				
				if(TAG_FOLDERS.equalsIgnoreCase(line)){
					parserTag = PARSER_TAG_FOLDERS;
					line = in.readLine();
				}
				
				if(TAG_FILES.equalsIgnoreCase(line)){
					parserTag = PARSER_TAG_FILES;
					line = in.readLine();
				}
				
				if(TAG_MY_SHARES.equalsIgnoreCase(line)){
					parserTag = PARSER_TAG_MY_SHARES;
					line = in.readLine();
				}
				
				if(TAG_RCVD_SHARES.equalsIgnoreCase(line)){
					parserTag = PARSER_TAG_RCVD_SHARES;
					line = in.readLine();
				}
				
				if(TAG_NEW_RECEIVERS.equalsIgnoreCase(line)){
					parserTag = PARSER_TAG_NEW_RECEIVERS;
					line = in.readLine();					
				}
				
				if(TAG_CANCELED_RECEIVERS.equalsIgnoreCase(line)){
					parserTag = PARSER_TAG_CANCELED_RECEIVERS;
					line = in.readLine();
				}
				
				if(TAG_TIMESTAMPS.equalsIgnoreCase(line)){
					parserTag = PARSER_TAG_TIMESTAMPS;
					line = in.readLine();
				}
				
				// END only changes the section: later rows are ignored until another header
				// appears, and reading still runs to the end of the stream.
				if(TAG_END.equalsIgnoreCase(line)){
					parserTag = PARSER_TAG_END;
				}
				
				// Skips blank lines and the null that readLine gives when a header is the last
				// line.
				if(!Strings.isNullOrEmpty(line)){		
					if(parserTag == PARSER_TAG_FOLDERS){
						IsFile file = parseFolder(mapIsFiles, line);
						if(!gotRootFile){
							root = file;
							gotRootFile = true;
						}						
					}else if(parserTag == PARSER_TAG_FILES){
						parseFile(mapIsFiles, line);
					}else if(parserTag == PARSER_TAG_RCVD_SHARES){
						parseReceivedShares(receivedShares, line);
					}else if(parserTag == PARSER_TAG_MY_SHARES){
						parseMyShares(myShares, line);
					}
				}
				
				line = in.readLine();
			}
			
			// With no folder row there is no tree, so parse returns null.
			if(root == null){
				return null;
			}
			
			//add share name to directory
			for(MyShareFile f : myShares){
				if(!Strings.isNullOrEmpty(f.getName())){
					// Shares whose folder ID matches no folder row change nothing, and the
					// my-share list is not stored in the result.
					IsFile file = mapIsFiles.get(f.getFolderId());
					if(file != null){
						file.setShareName(f.getName());
					}
				}
			}
			
			// parseFolder hung the root under a placeholder made for the root's own parent ID;
			// clearing the link makes the root the top of the tree.
			root.setParent(null);
			backupContent.setRootDir(root);
			backupContent.setReceivedShares(receivedShares);
			backupContent.setStatus("OK");
		}finally{
			is.close();
		}
		
		return result;
	}
	
	/**
	 * Columns: 0 ID, 1 flags ('-' soft-deleted on server, '+' shared), 3 parent ID, 4 name; others
	 * are ignored, and a short row leaves fields unset. For "7\t+\t\t3\tDocs", folder 7 named Docs
	 * is shared and becomes a child of folder 3.
	 */
	private IsFile parseFolder(Map<String, IsFile> files, String line){
		IsFile file = new IsFile();
		file.setFile(false);
		file.setDir(true);
		String fileId = null;
		String parentId = null;
		
		String[] foldersArray = line.split("\t");
		if(foldersArray != null){
			for(int i = 0; i < foldersArray.length; i++){
				switch (i) {
				case 0:
					fileId = foldersArray[i];
					break;
				case 1:
					String attrs = foldersArray[i];
					if(!Strings.isNullOrEmpty(attrs)){
						file.setSoftDeletedOnServer(attrs.contains("-"));
						file.setShared(attrs.contains("+"));
					}
					break;
				case 3:
					parentId = foldersArray[i];
					break;
				case 4:
					file.setName(foldersArray[i]);
					break;
				default:
					break;
				}
			}
		}
		
		if(!Strings.isNullOrEmpty(fileId)){
			// A child listed before its folder created a placeholder under this ID. The real
			// folder replaces it and takes over its children, which then name it as their parent.
			IsFile placeholder = files.put(fileId, file);
			if(placeholder != null){
				file.getChilds().addAll(placeholder.getChilds());
				for(IsFile child : placeholder.getChilds()){
					child.setParent(file);
				}
			}
		}else{
			// A folder without an ID is left out of the map, so no row can attach to it, but it is
			// still linked to its parent.
			HttpLibConfig.SINGLETON.getLogger().w(TAG, "No ID for folder: " + file);
		}
		
		// A missing parent, even under a null ID from a short row, gets an empty placeholder that
		// a later folder row with that ID replaces.
		IsFile parent = files.get(parentId);
		if(parent == null){
			parent = new IsFile();
			files.put(parentId, parent);
		}
		
        parent.getChilds().add(file);
        file.setParent(parent);
        return file;
	}
	
	/**
	 * Columns: 0 length in bytes (0 if not a number), 1 MD5, 2 flags ('-' soft-deleted), 5
	 * modification time, 6 parent ID, 7 name. Files make no placeholder, so a file whose parent ID
	 * is not yet in the map is logged and left out.
	 */
	private void parseFile(Map<String, IsFile> files, String line){
		IsFile file = new IsFile();
		file.setFile(true);
		file.setDir(false);
		String parentId = null;
		
		String[] foldersArray = line.split("\t");
		if(foldersArray != null){
			for(int i = 0; i < foldersArray.length; i++){
				switch (i) {
				case 0:
					long length = 0;
					try{
						length = Long.parseLong(foldersArray[i]);
					}catch(NumberFormatException e){
						e.printStackTrace();;
					}
					file.setLength(length);
					break;
				case 1:
					file.setMd5(foldersArray[i]);
					break;
				case 2:
					String attrs = foldersArray[i];
					if(!Strings.isNullOrEmpty(attrs)){
						file.setSoftDeletedOnServer(attrs.contains("-"));
					}
					break;
				case 5:
					String rawDate = foldersArray[i];
					if(!Strings.isNullOrEmpty(rawDate)){
						try {
							// Stored as epoch milliseconds; a value that fails to parse leaves the
							// time unset.
							Date date = dateFormat.parse(foldersArray[i]);
							file.setDateServerModif(date.getTime());
						} catch (ParseException e) {
							HttpLibConfig.SINGLETON.getLogger().d(TAG, "Error when parsing date: " + rawDate);
							e.printStackTrace();
						}
					}
					break;
				case 6:
					parentId = foldersArray[i];
					break;
				case 7:
					file.setName(foldersArray[i]);
					break;
				default:
					break;
				}
			}
		}
		IsFile parent = files.get(parentId);
		if(parent == null){
			HttpLibConfig.SINGLETON.getLogger().w(TAG, "No parent directory for file: " + file);
		}else{
			parent.getChilds().add(file);
	        file.setParent(parent);
		}
	}
	
	/**
	 * Columns: 0 share ID, 1 owner, 2 access, 3 offline, 4 name. A non-empty access or offline
	 * value that is not an integer throws NumberFormatException out of parse. Each row is added,
	 * even with missing columns.
	 */
	private void parseReceivedShares(List<RcvdFile> files, String line){
		RcvdFile file = new RcvdFile();
		String[] foldersArray = line.split("\t");
		if(foldersArray != null){
			for(int i = 0; i < foldersArray.length; i++){
				switch (i) {
				case 0:
					file.setShareId(foldersArray[i]);
					break;
				case 1:
					file.setOwner(foldersArray[i]);
					break;
				case 2:
					String accessStr = foldersArray[i];
					if(!Strings.isNullOrEmpty(accessStr)){
						int access = Integer.valueOf(accessStr);
						file.setAccess(access);
					}
					break;
				case 3:
					String offlineStr = foldersArray[i];
					if(!Strings.isNullOrEmpty(offlineStr)){
						int offline = Integer.valueOf(offlineStr);
						file.setOffline(offline);
					}
					break;
				case 4:
					file.setName(foldersArray[i]);
					break;

				default:
					break;
				}
			}
		}
		files.add(file);
	}
	
	/**
	 * Columns: 0 share ID, 1 ID of the shared folder, 3 share name; parse later matches the folder
	 * ID against the folder map.
	 */
	private void parseMyShares(List<MyShareFile> files, String line){
		MyShareFile file = new MyShareFile();
		String[] foldersArray = line.split("\t");
		if(foldersArray != null){
			for(int i = 0; i < foldersArray.length; i++){
				switch (i) {
				case 0:
					file.setShareId(foldersArray[i]);
					break;
				case 1:
					file.setFolderId(foldersArray[i]);
					break;
				case 3:
					file.setName(foldersArray[i]);
					break;
				default:
					break;
				}
			}
		}
		files.add(file);
	}

}
