/*
 * Models one node of an in-memory file tree; each node holds its name, path strings, size, hash,
 * dates, flags, a list of child nodes and a parent reference. getFile resolves a path relative to
 * this node, matching names exactly and recursing one level at a time. getChildFile resolves an
 * absolute path whose first segment it skips, matching names without regard to case in a loop.
 * Both split paths on the "/" separator and return null when no node matches. Fields are filled
 * only through setters, and nothing here keeps the paths, parent and childs consistent with each
 * other.
 */
package com.dalrera.is.httplib.entity;

import static com.dalrera.is.httplib.constants.Constants.IS_DIR_SEPARATOR;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

public class IsFile {
	private static final String TAG = "IsFile";
	
	private String absolutePath;
	private String parentPath;
	
	private String name;
	/**
	 * isDir and isFile are independent flags; nothing here keeps them mutually exclusive.
	 */
	private boolean isDir;
	private boolean isFile;
	/**
	 * The constructor creates this list empty; setChilds replaces the reference.
	 */
	private List<IsFile> childs;
	
	private IsFile parent;
	
	//Identifies that the file is not being physically deleted but just marked for soft deletion
	private boolean isSoftDeletedOnServer;
	
	private long length;
	private String md5;
	
	private long dateCreate;
	private long dateModif;
	private long dateServerModif;
	private boolean isFavorite;
	private boolean isShared;
	private String shareName;
	
	
	public IsFile() {
		this.childs = Lists.newArrayList();
	}
	
	/**
	 * Walks one segment per level: the first segment must equal a child's name exactly, then the
	 * rest of the path is rejoined and resolved from that child. For example, "a//b/" splits to
	 * [a, b], finds child "a", then calls a.getFile("b").
	 */
	public IsFile getFile(String fileName) {
		
		IsFile fileToReturn = null;
		
		if (Strings.isNullOrEmpty(fileName)) {
			return null;
		}
		
		// omitEmptyStrings drops leading, trailing and doubled separators, so "/x/" and "x"
		// resolve alike, and "//" gives an empty list.
		List<String> dirNames = Lists.newArrayList(Splitter.on(IS_DIR_SEPARATOR).omitEmptyStrings().split(fileName));
		
		if (dirNames == null || dirNames.isEmpty()) {
			return null;
		}
		
		String fileToReturnName = dirNames.get(0);
		
		if (Strings.isNullOrEmpty(fileToReturnName)) {
			return null;
		}
		
		List<IsFile> childs = this.getChilds();
		// The loop has no break, so when two children share the name, the last one wins.
		for (IsFile file : childs) {
			if (fileToReturnName.equals(file.getName())) {
				fileToReturn = file;
			}
		}
		
		if (fileToReturn == null) {
			return null;
		}
		
		// Drops the matched segment so the child sees only the rest of the path.
		dirNames.remove(0);
		
		if (!dirNames.isEmpty()) {
			String newPath = Joiner.on(IS_DIR_SEPARATOR).join(dirNames.toArray());
			fileToReturn = fileToReturn.getFile(newPath);
		}
		
		return fileToReturn;
	}
	
	/**
	 * Treats the first path segment as this node's own level and skips it without checking it:
	 * "root/A/b" looks for child "a" regardless of case, then for that child's child "b". Returns
	 * null for fewer than two segments or for any segment with no match. Children with a null or
	 * empty name are passed over.
	 */
	public IsFile getChildFile(String absolutePath) {
		IsFile result = null;
		if(!Strings.isNullOrEmpty(absolutePath)){
			List<String> dirNames = Lists.newArrayList(Splitter.on(IS_DIR_SEPARATOR).omitEmptyStrings().split(absolutePath));
			if (dirNames != null && !dirNames.isEmpty()) {
				dirNames.remove(0);
				if(dirNames != null && !dirNames.isEmpty()){
					
					String fileName = dirNames.get(0);
					
					dirNames.remove(0);
					
					IsFile currentFile = null;
					List<IsFile> childs = this.getChilds();
					
					// A null or empty child list at any level stops the walk.
					boolean hasChilds = !(childs==null || childs.isEmpty());
					while(hasChilds){
						boolean found = false;
						for(IsFile file : childs){
							String name = file.getName();
							if(!Strings.isNullOrEmpty(name) && name.equalsIgnoreCase(fileName)){
								currentFile = file;
								// Because it returns here, the first of several children with the
								// same name wins, unlike in getFile.
								if(dirNames.isEmpty()){
									return currentFile;
								}else{
									fileName = dirNames.get(0);
									dirNames.remove(0);
									// Descends one level, so the next segment is searched among
									// the matched child's children.
									childs = currentFile.getChilds();
									hasChilds = !(childs==null || childs.isEmpty());
									found = true;
									break;
								}
							}
						}
						// No child matches the current path segment
						if(!found){
							hasChilds = false;
						}
					}
				}
			}
		}
		// Every match returns from inside the loop, so reaching this line means the result is
		// null.
		return result;
	}

	/**
	 * Prints the parent path string rather than the parent node, and leaves out childs, so
	 * printing a node never walks the tree.
	 */
	@Override
	public String toString() {
		//@formatter:off
		return MoreObjects.toStringHelper(this)
            .add("AbsolutePath", absolutePath)
            .add("Name", name)
            .add("Parent", parentPath)
            .add("IsDir", isDir)
            .add("IsFile", isFile)
            .add("IsDeletedOnServer", isSoftDeletedOnServer)
            .add("Length", length)
		.toString();
        //@formatter:on
    }


	public void toChildString(String bullet) {
		for (IsFile file : childs) {
			file.toChildString(bullet + "--");
		}
	}

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDir() {
        return this.isDir;
    }

    public void setDir(boolean isDir) {
        this.isDir = isDir;
    }

    public boolean isFile() {
        return this.isFile;
    }

    public void setFile(boolean isFile) {
        this.isFile = isFile;
    }

    public List<IsFile> getChilds() {
        return this.childs;
    }

    public void setChilds(List<IsFile> childs) {
        this.childs = childs;
    }

    public IsFile getParent() {
        return this.parent;
    }

    public void setParent(IsFile parent) {
        this.parent = parent;
    }

    public String getAbsolutePath() {
        return this.absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getParentPath() {
        return this.parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public boolean isSoftDeletedOnServer() {
        return this.isSoftDeletedOnServer;
    }

    public void setSoftDeletedOnServer(boolean isDeletedOnServer) {
        this.isSoftDeletedOnServer = isDeletedOnServer;
    }

    public long getLength() {
        return this.length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getMd5() {
        return this.md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getDateCreate() {
        return this.dateCreate;
    }

    public void setDateCreate(long dateCreate) {
        this.dateCreate = dateCreate;
    }

    public long getDateModif() {
        return this.dateModif;
    }

    public void setDateModif(long dateModif) {
        this.dateModif = dateModif;
    }

    public boolean isFavorite() {
        return this.isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setShared(boolean shared) {
        this.isShared = shared;
    }

    public boolean isShared() {
        return this.isShared;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public long getDateServerModif() {
        return dateServerModif;
    }

    public void setDateServerModif(long dateServerModif) {
        this.dateServerModif = dateServerModif;
    }
}
