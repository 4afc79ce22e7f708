/*
 * Builds a browse tree for a streaming catalogue and turns string ids back into nodes of that
 * tree. A fixed tree of TidalTreeItem folders is built once by initRootItem. Folders whose
 * contents vary hold a TidalVarTreeInfo, and getChildItems builds a fresh TidalVarTreeItem from it
 * on each call. Each var item carries a URL template whose {key} placeholders are filled from a
 * Bundle of arguments that setArguments pushes down to every child. Node ids join path segments
 * with '$'. A segment that starts a dynamic branch packs the node's property as
 * group-TYPE-sort-favorite fields joined by '-', then '#' and an argument, so findTreeItem can
 * rebuild that branch from the id alone and otherwise searches the fixed tree.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pribenix.akconnect.R;

import java.util.ArrayList;
import java.util.List;

public class TidalTreeManager {
    /**
     * Top-level sections of the fixed tree. Each id is both the first path segment of a section
     * folder (for example "4" for the genres folder) and the first field of a property id, so
     * changing an id breaks ids already handed out.
     */
    public enum TidalTreeGroup {
        NONE("0"),
        WHATS_NEW("1"),
        TIDAL_RISING("2"),
        PLAYLISTS("3"),
        GENRES("4"),
        MY_FAVORITES("5"),
        MY_PLAYLISTS("6");

        private String mId;

        TidalTreeGroup(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }

        /**
         * Scans every constant for an exact id match. Null or an unknown id gives NONE, never
         * null, so a malformed property still gets a group.
         */
        @NonNull
        public static TidalTreeGroup valueOfId(String id) {
            if (id != null) {
                for (TidalTreeGroup group : TidalTreeGroup.values()) {
                    if (id.equals(group.getId())) {
                        return group;
                    }
                }
            }
            return NONE;
        }
    }

    /**
     * Kinds of node, each paired with the image used when a property sets none. The constant's
     * name() is written as the second field of a property id, so renaming a constant changes the
     * ids that are produced and read back.
     */
    public enum TidalTreeType {
        CATEGORY(TidalImage.NONE),
        PLAYLIST(TidalImage.PLAYLIST),
        ALBUM(TidalImage.ALBUM),
        ARTIST(TidalImage.ARTIST),
        FOLDER(TidalImage.NONE),
        TRACK(TidalImage.ALBUM);

        private TidalImage mImage;

        TidalTreeType(@NonNull TidalImage image) {
            mImage = image;
        }

        @NonNull
        TidalImage getImage() {
            return mImage;
        }

        /**
         * Matches on the exact, case-sensitive constant name. Null or an unknown name gives
         * FOLDER, and findTreeItem has no case for FOLDER, so such a property never rebuilds a
         * node.
         */
        @NonNull
        public static TidalTreeType valueOfId(String id) {
            if (id != null) {
                for (TidalTreeType type : TidalTreeType.values()) {
                    if (id.equals(type.name())) {
                        return type;
                    }
                }
            }
            return FOLDER;
        }
    }

    /**
     * Describes one node in a form that round-trips through a string. generateId writes four fixed
     * fields and generateProperty reads them back, along with any extra fields that a
     * TidalVarTreeInfo subclass appends.
     */
    public static class TidalTreeProperty {
        /**
         * Number of fixed fields in a property id; fields past this index are kept as additional
         * info.
         */
        static final int DEFAULT_PROPERTY_COUNT = 4;

        @NonNull
        private TidalTreeGroup mTreeGroup = TidalTreeGroup.NONE;
        @NonNull
        private TidalTreeType mTreeType = TidalTreeType.FOLDER;
        @NonNull
        private TidalSortOption mSortOption = TidalSortOption.NONE;
        /**
         * Null means getImage falls back to the tree type's default image.
         */
        private TidalImage mImage = null;
        private boolean mFavorite = false;

        /**
         * Extra fields past the fixed four, such as the category type id that
         * TidalCategoryTreeInfo appends; null when there were none.
         */
        private String[] mAdditionalInfo = null;

        TidalTreeProperty() {
        }

        /**
         * Plain folders: type FOLDER, no sort option, not favorite.
         */
        TidalTreeProperty(@NonNull TidalTreeGroup treeGroup) {
            this(treeGroup, TidalTreeType.FOLDER, TidalSortOption.NONE, false);
        }

        TidalTreeProperty(@NonNull TidalTreeGroup treeGroup, @NonNull TidalTreeType treeType, @NonNull TidalSortOption sortOption, boolean favorite) {
            mTreeGroup = treeGroup;
            mTreeType = treeType;
            mSortOption = sortOption;
            mFavorite = favorite;
        }

        /**
         * Splits on '-' and maps the fields in order to group, type, sort option and favorite
         * flag; only the exact string "1" counts as favorite. Unknown values fall back to NONE,
         * FOLDER or whatever TidalSortOption.valueOfId returns, so only the field count decides
         * whether a property comes back.
         */
        @Nullable
        static TidalTreeProperty generateProperty(String idString) {
            String[] spl = splitId(idString, SUB_ID_DELIMITER); // Accept if there are enough elements.
            int size = spl.length;
            TidalTreeProperty property = null;

            // With fewer than four fields the result is null, which findTreeItem treats as an id
            // it cannot rebuild.
            if (size >= 4) {
                property = new TidalTreeProperty(TidalTreeGroup.valueOfId(spl[0]), TidalTreeType.valueOfId(spl[1]),
                        TidalSortOption.valueOfId(spl[2]), "1".equals(spl[3]));

                // Example: a five-field id ending in "-0-Genres" yields favorite false and
                // additional info holding the single string "Genres".
                if (size > DEFAULT_PROPERTY_COUNT) {
                    String[] additonalInfo = new String[size - DEFAULT_PROPERTY_COUNT];
                    System.arraycopy(spl, DEFAULT_PROPERTY_COUNT, additonalInfo, 0, size - DEFAULT_PROPERTY_COUNT);
                    property.setAdditionalInfo(additonalInfo);
                }
            }
            return property;
        }

        /**
         * Writes only the four fixed fields. For example, group MY_PLAYLISTS, type PLAYLIST and
         * not favorite gives "6-PLAYLIST-", then the sort id, then "-0". Additional info is never
         * written here; TidalCategoryTreeInfo.getId appends its own field.
         */
        @NonNull
        String generateId() {
            return mTreeGroup.getId() + SUB_ID_DELIMITER +
                    mTreeType.name() + SUB_ID_DELIMITER +
                    mSortOption.getId() + SUB_ID_DELIMITER +
                    (mFavorite ? "1" : "0");
        }

        @NonNull
        public TidalTreeGroup getTreeGroup() {
            return mTreeGroup;
        }

        @NonNull
        public TidalTreeType getTreeType() {
            return mTreeType;
        }

        @NonNull
        public TidalSortOption getSortOption() {
            return mSortOption;
        }

        public boolean isFavorite() {
            return mFavorite;
        }

        void setAdditionalInfo(String[] info) {
            mAdditionalInfo = info;
        }

        public String[] getAdditionalInfo() {
            return mAdditionalInfo;
        }

        void setImage(TidalImage image) {
            mImage = image;
        }

        /**
         * An image set with setImage wins; otherwise the type's default is used, so a CATEGORY
         * with no image set reports NONE.
         */
        @NonNull
        public TidalImage getImage() {
            return (mImage != null) ? mImage : mTreeType.getImage();
        }
    }

    /**
     * A node of the browse tree. Children come either from a fixed array of items or, when
     * mChildTreeInfo is set, from one item built on demand; the two sources are not combined.
     */
    public static class TidalTreeItem {
        /**
         * A single path segment, not the full id; getItemId joins the segments of all ancestors.
         */
        String mId;
        String mTitle;
        @NonNull
        TidalTreeProperty mProperty = new TidalTreeProperty();

        /**
         * When non-null this takes precedence over mChildItems in getChildItems, but findTreeItem
         * only walks mChildItems.
         */
        TidalVarTreeInfo mChildTreeInfo;
        TidalTreeItem[] mChildItems;

        /**
         * Shared Bundle of URL placeholder values. The same object is passed to every descendant,
         * so a change made through one node is seen by all of them.
         */
        TidalTreeItem mParentItem;
        Bundle mArguments;

        TidalTreeItem() {
        }

        TidalTreeItem(TidalTreeGroup treeGroup, String id, String title, TidalVarTreeInfo childTreeInfo) {
            mId = id;
            mTitle = title;
            mProperty = new TidalTreeProperty(treeGroup);
            mChildTreeInfo = childTreeInfo;
        }

        TidalTreeItem(TidalTreeGroup treeGroup, String id, String title, TidalTreeItem... childItems) {
            mId = id;
            mTitle = title;
            mProperty = new TidalTreeProperty(treeGroup);
            setChildItems(childItems);
        }

        public String getTitle() {
            return mTitle;
        }

        /**
         * With a child tree info this returns a one-element array holding a new item on each call,
         * so two calls never return the same object. That item gets this node's arguments but no
         * parent, so its getItemId is its own id alone.
         */
        TidalTreeItem[] getChildItems() {
            if (mChildTreeInfo != null) {
                TidalTreeItem[] items = new TidalTreeItem[1];
                items[0] = createChildItem(mChildTreeInfo);
                return items;
            } else {
                return mChildItems;
            }
        }

        void setParentItem(TidalTreeItem parent) {
            mParentItem = parent;
        }

        /**
         * Links each child back to this node and hands it the current arguments; setArguments then
         * carries them on to any fixed grandchildren.
         */
        void setChildItems(TidalTreeItem[] childItems) {
            mChildItems = childItems;
            if (mChildItems != null) {
                for (TidalTreeItem item : mChildItems) {
                    item.setParentItem(this);
                    item.setArguments(mArguments);
                }
            }
        }

        /**
         * Replaces the arguments here and, recursively, in all fixed children. Items built later
         * by createChildItem read mArguments at the time they are built.
         */
        void setArguments(Bundle arguments) {
            mArguments = arguments;
            if (mChildItems != null) {
                for (TidalTreeItem child : mChildItems) {
                    child.setArguments(mArguments);
                }
            }
        }

        /**
         * Exact segment match; a node with a null id, such as the root, never matches.
         */
        protected boolean equalsTo(String id) {
            return (mId != null) && mId.equals(id);
        }

        /**
         * Splits the full id on '$' and matches segment 0 against this node, segment 1 against a
         * child, and so on.
         */
        TidalTreeItem findTreeItem(String idString) {
            String[] spl = splitId(idString, ID_DELIMITER);
            return findTreeItem(spl, 0);
        }

        /**
         * Returns this node only when the last segment matches it. Example: "1$2" on the
         * what's-new folder matches "1", then searches the children for "2" and returns the albums
         * folder.
         */
        private TidalTreeItem findTreeItem(String[] spl, int index) {
            if ((spl == null) || (index >= spl.length)) {
                return null;
            }
            if (equalsTo(spl[index])) {
                if (index == spl.length - 1) {
                    return this;
                } else if (mChildItems != null) {
                    // Children are tried in order and the first match wins. With no fixed
                    // children, as under a node whose children come from mChildTreeInfo, a longer
                    // id yields null.
                    TidalTreeItem treeItem = null;
                    for (TidalTreeItem child : mChildItems) {
                        treeItem = child.findTreeItem(spl, index + 1);
                        if (treeItem != null) {
                            break;
                        }
                    }
                    return treeItem;
                }
            }
            return null;
        }

        /**
         * Prefixes each ancestor's id with '$', skipping ancestors whose id is null or empty.
         * Because the root's id is null, its children yield bare ids: the genres folder gives "4"
         * and the what's-new tracks folder gives "1$3".
         */
        public String getItemId() {
            String id = mId;
            if ((id != null) && (mParentItem != null)) {
                String parentId = mParentItem.getItemId();
                if ((parentId != null) && !parentId.isEmpty()) {
                    id = parentId + ID_DELIMITER + id;
                }
            }
            return id;
        }

        @NonNull
        public TidalTreeProperty getProperty() {
            return mProperty;
        }

        /**
         * Picks the item subclass that matches the info's runtime class; null, or an info of any
         * other class, gives null.
         */
        TidalTreeItem createChildItem(TidalVarTreeInfo treeInfo) {
            TidalTreeItem item = null;
            if (treeInfo != null) {
                if (treeInfo instanceof TidalCategoryTreeInfo) {
                    item = new TidalCategoryItem((TidalCategoryTreeInfo) treeInfo);
                } else if (treeInfo instanceof TidalPlaylistsTreeInfo) {
                    item = new TidalPlaylistsItem((TidalPlaylistsTreeInfo) treeInfo);
                } else if (treeInfo instanceof TidalAlbumsTreeInfo) {
                    item = new TidalAlbumsItem((TidalAlbumsTreeInfo) treeInfo);
                } else if (treeInfo instanceof TidalTracksTreeInfo) {
                    item = new TidalTracksItem((TidalTracksTreeInfo) treeInfo);
                } else if (treeInfo instanceof TidalArtistsTreeInfo) {
                    item = new TidalArtistsItem((TidalArtistsTreeInfo) treeInfo);
                }
            }
            // The new item shares this node's arguments, so its URL placeholders use the values
            // set on this branch.
            if (item != null) {
                item.setArguments(mArguments);
            }
            return item;
        }
    }

    /**
     * A node whose contents come from a TidalVarTreeInfo: its id, property, URL template and
     * children are all taken from the info. getKeyName names the placeholder that its argument
     * fills.
     */
    public static abstract class TidalVarTreeItem extends TidalTreeItem {
        TidalVarTreeInfo mTreeInfo;

        /**
         * Used for children built on demand; no arguments are set here, so they come from
         * createChildItem.
         */
        TidalVarTreeItem(@NonNull TidalVarTreeInfo treeInfo) {
            setTreeInfo(treeInfo);
        }

        /**
         * Used when rebuilding from an id. A non-empty arg is stored under this subclass's key
         * before setTreeInfo runs, so the fixed children that setTreeInfo attaches receive the
         * Bundle through setChildItems.
         */
        TidalVarTreeItem(String id, @NonNull TidalVarTreeInfo treeInfo, String arg) {
            if ((arg != null) && !arg.isEmpty()) {
                Bundle args = new Bundle();
                args.putString(getKeyName(), arg);
                setArguments(args);
            }
            setTreeInfo(treeInfo);
            // Must follow setTreeInfo, which sets mId to the info's generated id. The rebuilt item
            // keeps the full first segment, argument included, so findTreeItem matches it.
            mId = id;
        }

        /**
         * Prefers a child tree info; the info's fixed child items are attached only when there is
         * none, so a node never has both.
         */
        private void setTreeInfo(@NonNull TidalVarTreeInfo treeInfo) {
            mTreeInfo = treeInfo;

            mId = mTreeInfo.getId();
            mProperty = mTreeInfo.getProperty();

            TidalVarTreeInfo childInfo = mTreeInfo.getChildTreeInfo();
            if (childInfo != null) {
                mChildTreeInfo = childInfo;
            } else {
                setChildItems(mTreeInfo.getChildItems());
            }
        }

        public TidalVarTreeInfo getTreeInfo() {
            return mTreeInfo;
        }

        @NonNull
        abstract String getKeyName();

        /**
         * Replaces each {key} in the template with the matching argument. Example: template
         * "genres/{category}/albums" with category "pop" gives "genres/pop/albums". Placeholders
         * with no argument stay in place, and an info built from a property has no template, so
         * the result is then null.
         */
        public String getUrl() {
            String url = mTreeInfo.getUrl();
            if ((url != null) && (mArguments != null)) {
                for (String key : mArguments.keySet()) {
                    String id = mArguments.getString(key, null);
                    url = url.replace("{" + key + "}", id);
                }
            }
            return url;
        }

        /**
         * Prefix match instead of equality: a segment that begins with this item's id matches, so
         * id "P#x" matches segment "P#x#2". An empty or null id matches nothing.
         */
        @Override
        protected boolean equalsTo(String id) {
            return (mId != null) && !mId.isEmpty() && (id != null) && id.startsWith(mId);
        }

        /**
         * Joins this item's id, a key name and a page number with '#'. findTreeItem reads the
         * field after the first '#' back as the argument, so for an item whose id has no '#' that
         * field is keyName.
         */
        public String getItemId(@NonNull String keyName, int pageId) {
            return mId + PARAM_DELIMITER + keyName + PARAM_DELIMITER + pageId;
        }
    }

    /**
     * Category node; its argument fills {category} in the child templates of its info.
     */
    public static class TidalCategoryItem extends TidalVarTreeItem {
        TidalCategoryItem(@NonNull TidalCategoryTreeInfo treeInfo) {
            super(treeInfo);
        }

        TidalCategoryItem(String id, @NonNull TidalVarTreeInfo treeInfo, String categoryId) {
            super(id, treeInfo, categoryId);
        }

        /**
         * Fills {category} in templates such as "genres/{category}/playlists".
         */
        @Override
        @NonNull
        String getKeyName() {
            return "category";
        }

        /**
         * Maps the three featured category types to a filter. MOODS, GENRES and a null type give
         * null. mTreeInfo must be a TidalCategoryTreeInfo or the cast throws.
         */
        public TidalCategory.Filter getFilter() {
            TidalCategoryTreeInfo.CategoryType categoryType = ((TidalCategoryTreeInfo) mTreeInfo).getCategoryType();
            if (categoryType != null) {
                switch (categoryType) {
                    case FEATURED_PLAYLISTS:
                        return TidalCategory.Filter.PLAYLIST;
                    case FEATURED_ALBUMS:
                        return TidalCategory.Filter.ALBUM;
                    case FEATURED_TRACKS:
                        return TidalCategory.Filter.TRACK;
                }
            }
            return null;
        }
    }

    public static class TidalPlaylistsItem extends TidalVarTreeItem {
        TidalPlaylistsItem(@NonNull TidalPlaylistsTreeInfo treeInfo) {
            super(treeInfo);
        }

        TidalPlaylistsItem(String id, @NonNull TidalVarTreeInfo treeInfo, String playlistId) {
            super(id, treeInfo, playlistId);
        }

        /**
         * Fills {playlistId}, as in the child template "playlists/{playlistId}/items".
         */
        @Override
        @NonNull
        String getKeyName() {
            return "playlistId";
        }
    }

    public static class TidalAlbumsItem extends TidalVarTreeItem {
        TidalAlbumsItem(@NonNull TidalAlbumsTreeInfo treeInfo) {
            super(treeInfo);
        }

        TidalAlbumsItem(String id, @NonNull TidalVarTreeInfo treeInfo, String albumId) {
            super(id, treeInfo, albumId);
        }

        /**
         * Fills {albumId}, as in the child template "albums/{albumId}/tracks".
         */
        @Override
        @NonNull
        String getKeyName() {
            return "albumId";
        }
    }

    public static class TidalTracksItem extends TidalVarTreeItem {
        TidalTracksItem(@NonNull TidalTracksTreeInfo treeInfo) {
            super(treeInfo);
        }

        TidalTracksItem(String id, @NonNull TidalVarTreeInfo treeInfo, String trackId) {
            super(id, treeInfo, trackId);
        }

        /**
         * Fills {trackId}; none of the templates built here contain that placeholder.
         */
        @Override
        @NonNull
        String getKeyName() {
            return "trackId";
        }
    }

    public static class TidalArtistsItem extends TidalVarTreeItem {
        TidalArtistsItem(@NonNull TidalArtistsTreeInfo treeInfo) {
            super(treeInfo);
        }

        TidalArtistsItem(String id, @NonNull TidalVarTreeInfo treeInfo, String artistId) {
            super(id, treeInfo, artistId);
        }

        /**
         * Fills {artistId} in the templates of the five artist sub-folders.
         */
        @Override
        @NonNull
        String getKeyName() {
            return "artistId";
        }
    }

    /**
     * Describes how to build one variable node: its property, an optional URL template, and either
     * a child tree info or fixed child items, both of which are null by default.
     */
    static abstract class TidalVarTreeInfo {
        private String mUrl;
        @NonNull
        TidalTreeProperty mProperty = new TidalTreeProperty();

        final Context mContext;

        /**
         * Used when rebuilding from an id; the URL stays null.
         */
        TidalVarTreeInfo(Context context, @NonNull TidalTreeProperty property) {
            mContext = context;
            mProperty = property;
        }

        /**
         * Used for templates; the property stays the default until the subclass constructor
         * replaces it.
         */
        TidalVarTreeInfo(Context context, String url) {
            mContext = context;
            mUrl = url;
        }

        /**
         * The node id is the property id, so two infos with equal properties share an id.
         */
        @NonNull
        String getId() {
            return mProperty.generateId();
        }

        @NonNull
        TidalTreeProperty getProperty() {
            return mProperty;
        }

        @NonNull
        TidalTreeGroup getTreeGroup() {
            return mProperty.getTreeGroup();
        }

        String getUrl() {
            return mUrl;
        }

        TidalTreeItem[] getChildItems() {
            return null;
        }

        TidalVarTreeInfo getChildTreeInfo() {
            return null;
        }
    }

    /**
     * Category node. Its CategoryType picks the image, the child template and whether fixed genre
     * folders appear, and its id carries the type as a fifth field.
     */
    private static class TidalCategoryTreeInfo extends TidalVarTreeInfo {
        private CategoryType mCategoryType;

        /**
         * The category type's URL becomes the template, and the property is rebuilt as a
         * non-favorite CATEGORY in the given group.
         */
        TidalCategoryTreeInfo(Context context, @NonNull TidalTreeGroup treeGroup, CategoryType categoryType) {
            super(context, categoryType.getUrl());

            setCategoryType(categoryType);
            mProperty = new TidalTreeProperty(treeGroup, TidalTreeType.CATEGORY, TidalSortOption.NONE, false);
            mProperty.setImage(mCategoryType.getImage());
        }

        /**
         * Rebuild path: the first additional field names the category type. A missing extra field,
         * or one that matches no type, throws IllegalArgumentException, which findTreeItem
         * catches.
         */
        TidalCategoryTreeInfo(Context context, @NonNull TidalTreeProperty property) {
            super(context, property);
            String[] additionalInfo = property.getAdditionalInfo();
            if ((additionalInfo != null) && (additionalInfo.length > 0)) {
                setCategoryType(CategoryType.valueOfId(additionalInfo[0]));
                mProperty.setImage(mCategoryType.getImage());
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Appends the category type id so that generateProperty can read it back as additional
         * info, as in an id ending "-0-Moods".
         */
        @Override
        @NonNull
        String getId() {
            return super.getId() + SUB_ID_DELIMITER + mCategoryType.getId();
        }

        CategoryType getCategoryType() {
            return mCategoryType;
        }

        private void setCategoryType(CategoryType categoryType) {
            if (categoryType == null) {
                throw new IllegalArgumentException();
            }
            mCategoryType = categoryType;
        }

        /**
         * The featured types and MOODS get a single child whose template holds {category}. GENRES
         * gets null here and fixed folders from getChildItems instead. The child keeps this node's
         * group but not its sort option or favorite flag.
         */
        @Override
        TidalVarTreeInfo getChildTreeInfo() {
            if (mCategoryType == CategoryType.FEATURED_PLAYLISTS) {
                return new TidalPlaylistsTreeInfo(mContext, getTreeGroup(), "featured/{category}/playlists", TidalSortOption.NONE, false);
            } else if (mCategoryType == CategoryType.FEATURED_ALBUMS) {
                return new TidalAlbumsTreeInfo(mContext, getTreeGroup(), "featured/{category}/albums", TidalSortOption.NONE, false);
            } else if (mCategoryType == CategoryType.FEATURED_TRACKS) {
                return new TidalTracksTreeInfo(mContext, getTreeGroup(), "featured/{category}/tracks", TidalSortOption.NONE, false);
            } else if (mCategoryType == CategoryType.MOODS) {
                return new TidalPlaylistsTreeInfo(mContext, getTreeGroup(), "moods/{category}/playlists", TidalSortOption.NONE, false);
            }
            return null;
        }

        @Override
        TidalTreeItem[] getChildItems() {
            // Genre categories get fixed sub-folders.
            if (mCategoryType == CategoryType.GENRES) {
                // Folder ids "1" to "3" are the path segments after the genre segment, so an id
                // ending "#pop$2" reaches the albums folder, whose on-demand child fills
                // {category} from the shared arguments.
                TidalTreeItem[] childItems = new TidalTreeItem[3];
                childItems[0] = new TidalTreeItem(getTreeGroup(), "1", mContext.getString(R.string.tidal_new_playlists),
                        new TidalPlaylistsTreeInfo(mContext, getTreeGroup(), "genres/{category}/playlists", TidalSortOption.NONE, false));
                childItems[1] = new TidalTreeItem(getTreeGroup(), "2", mContext.getString(R.string.tidal_new_albums),
                        new TidalAlbumsTreeInfo(mContext, getTreeGroup(), "genres/{category}/albums", TidalSortOption.NONE, false));
                childItems[2] = new TidalTreeItem(getTreeGroup(), "3", mContext.getString(R.string.tidal_new_tracks),
                        new TidalTracksTreeInfo(mContext, getTreeGroup(), "genres/{category}/tracks", TidalSortOption.NONE, false));
                return childItems;
            } else {
                return null;
            }
        }

        /**
         * Each id is written into node ids, and each URL becomes the template of the category node
         * itself.
         */
        enum CategoryType {
            FEATURED_PLAYLISTS("FeaturedPlaylists", "featured", TidalImage.NONE),
            FEATURED_ALBUMS("FeaturedAlbums", "featured", TidalImage.NONE),
            FEATURED_TRACKS("FeaturedTracks", "featured", TidalImage.NONE),
            MOODS("Moods", "moods", TidalImage.MOOD),
            GENRES("Genres", "genres", TidalImage.GENRE);

            private String mId;
            private String mUrl;
            private TidalImage mImage;

            CategoryType(String id, String url, TidalImage image) {
                mId = id;
                mUrl = url;
                mImage = image;
            }

            String getId() {
                return mId;
            }

            String getUrl() {
                return mUrl;
            }

            TidalImage getImage() {
                return mImage;
            }

            /**
             * Prefix match in declaration order, so an id that merely starts with "Genres" still
             * gives GENRES; null or no match gives null.
             */
            static CategoryType valueOfId(String id) {
                if (id != null) {
                    for (CategoryType value : CategoryType.values()) {
                        if (id.startsWith(value.getId())) {
                            return value;
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Playlist list node; each child lists a playlist's items through {playlistId}.
     */
    private static class TidalPlaylistsTreeInfo extends TidalVarTreeInfo {
        TidalPlaylistsTreeInfo(Context context, @NonNull TidalTreeProperty property) {
            super(context, property);
        }

        TidalPlaylistsTreeInfo(Context context, @NonNull TidalTreeGroup treeGroup, String url, @NonNull TidalSortOption sortOption, boolean favorite) {
            super(context, url);
            mProperty = new TidalTreeProperty(treeGroup, TidalTreeType.PLAYLIST, sortOption, favorite);
        }

        @Override
        TidalVarTreeInfo getChildTreeInfo() {
            return new TidalTracksTreeInfo(mContext, getTreeGroup(), "playlists/{playlistId}/items", TidalSortOption.NONE, false);
        }
    }

    /**
     * Album list node; its child lists an album's tracks through {albumId}.
     */
    private static class TidalAlbumsTreeInfo extends TidalVarTreeInfo {
        TidalAlbumsTreeInfo(Context context, @NonNull TidalTreeProperty property) {
            super(context, property);
        }

        TidalAlbumsTreeInfo(Context context, @NonNull TidalTreeGroup treeGroup, String url, @NonNull TidalSortOption sortOption, boolean favorite) {
            super(context, url);
            mProperty = new TidalTreeProperty(treeGroup, TidalTreeType.ALBUM, sortOption, favorite);
        }

        @Override
        TidalVarTreeInfo getChildTreeInfo() {
            return new TidalTracksTreeInfo(mContext, getTreeGroup(), "albums/{albumId}/tracks", TidalSortOption.NONE, false);
        }
    }

    /**
     * Track list node; it overrides neither child method, so it has no children.
     */
    private static class TidalTracksTreeInfo extends TidalVarTreeInfo {
        TidalTracksTreeInfo(Context context, @NonNull TidalTreeProperty property) {
            super(context, property);
        }

        TidalTracksTreeInfo(Context context, @NonNull TidalTreeGroup treeGroup, String url, @NonNull TidalSortOption sortOption, boolean favorite) {
            super(context, url);
            mProperty = new TidalTreeProperty(treeGroup, TidalTreeType.TRACK, sortOption, favorite);
        }
    }

    /**
     * Artist list node; every artist branch opens into the same five fixed folders.
     */
    private static class TidalArtistsTreeInfo extends TidalVarTreeInfo {
        TidalArtistsTreeInfo(Context context, @NonNull TidalTreeProperty property) {
            super(context, property);
        }

        TidalArtistsTreeInfo(Context context, @NonNull TidalTreeGroup treeGroup, String url, @NonNull TidalSortOption sortOption, boolean favorite) {
            super(context, url);
            mProperty = new TidalTreeProperty(treeGroup, TidalTreeType.ARTIST, sortOption, favorite);
        }

        /**
         * Built anew on each call. Folder ids "1" to "5" are the segments after the artist
         * segment, and folder "5" leads to further artist nodes.
         */
        @Override
        TidalTreeItem[] getChildItems() {
            String category;
            TidalTreeItem[] childItems = new TidalTreeItem[5];
            childItems[0] = new TidalTreeItem(getTreeGroup(), "1", mContext.getString(R.string.tidal_top_tracks),
                    new TidalTracksTreeInfo(mContext, getTreeGroup(), "artists/{artistId}/toptracks", TidalSortOption.NONE, false));
            // The three album folders share this prefix and differ only in the filter value.
            category = "artists/{artistId}/albums?filter=";    // Filter values: ALBUMS, EPSANDSINGLES, COMPILATIONS
            childItems[1] = new TidalTreeItem(getTreeGroup(), "2", mContext.getString(R.string.tidal_albums),
                    new TidalAlbumsTreeInfo(mContext, getTreeGroup(), category + "ALBUMS", TidalSortOption.NONE, false));
            childItems[2] = new TidalTreeItem(getTreeGroup(), "3", mContext.getString(R.string.tidal_eps_singles),
                    new TidalAlbumsTreeInfo(mContext, getTreeGroup(), category + "EPSANDSINGLES", TidalSortOption.NONE, false));
            childItems[3] = new TidalTreeItem(getTreeGroup(), "4", mContext.getString(R.string.tidal_appears_on),
                    new TidalAlbumsTreeInfo(mContext, getTreeGroup(), category + "COMPILATIONS", TidalSortOption.NONE, false));
            childItems[4] = new TidalTreeItem(getTreeGroup(), "5", mContext.getString(R.string.tidal_similar_artists),
                    new TidalArtistsTreeInfo(mContext, getTreeGroup(), "artists/{artistId}/similar", TidalSortOption.NONE, false));
            return childItems;
        }
    }

    /**
     * '$' separates path segments, '-' separates property fields, and '#' separates a segment's
     * property from its argument, so values placed into ids must not contain these characters.
     */
    private final static char ID_DELIMITER = '$';
    private final static char SUB_ID_DELIMITER = '-';
    private final static char PARAM_DELIMITER = '#';
    /**
     * Splits on a single character into a list. Null or empty input gives an empty array, never
     * null.
     */
    @NonNull
    private static String[] splitId(String id, char delimiter) {
        String[] spl;
        if ((id != null) && !id.isEmpty()) {
            TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(delimiter);
            splitter.setString(id);

            List<String> list = new ArrayList<>();
            for (String sub : splitter) {
                list.add(sub);
            }
            spl = list.toArray(new String[list.size()]);
        } else {
            spl = new String[0];
        }
        return spl;
    }

    /**
     * Id that findTreeItem maps to the root item, as it does null.
     */
    public static final String ROOT = "0";

    private final Context mContext;
    private final TidalTreeItem mRootItem;

    /**
     * mContext must be assigned before initRootItem, which reads string resources through it. The
     * fixed tree is built once and kept for the manager's lifetime.
     */
    TidalTreeManager(Context context) {
        mContext = context;

        mRootItem = initRootItem();
    }

    /**
     * First tries to rebuild a dynamic branch from the id itself, then falls back to the fixed
     * tree.
     */
    TidalTreeItem findTreeItem(String id) {
        TidalTreeItem treeItem = null;
        if ((id != null) && !ROOT.equals(id)) {
            String[] spl = splitId(id, ID_DELIMITER);
            if (spl.length > 0) {
                String firstId = spl[0];

                // Only a first segment carrying a '#' argument is rebuilt. A segment such as
                // P#abc, where P is a property id, splits into P and the argument abc; a segment
                // with no '#' goes straight to the fixed tree.
                String[] spl2 = splitId(firstId, PARAM_DELIMITER);
                if (spl2.length > 1) {
                    String arg = spl2[1];

                    TidalTreeProperty property = TidalTreeProperty.generateProperty(spl2[0]);
                    if (property != null) {
                        // A property whose extra fields do not name a category type makes the
                        // TidalCategoryTreeInfo constructor throw. The exception is ignored and
                        // the search falls through to the fixed tree.
                        try {
                            // The rebuilt item's id is the whole first segment, so its own
                            // findTreeItem matches that segment and then walks the remaining '$'
                            // segments through its fixed children. FOLDER has no case and leaves
                            // treeItem null.
                            switch (property.getTreeType()) {
                                case CATEGORY:
                                    TidalCategoryItem categoryItem;
                                    categoryItem = new TidalCategoryItem(firstId, new TidalCategoryTreeInfo(mContext, property), arg);
                                    treeItem = categoryItem.findTreeItem(id);
                                    break;

                                case PLAYLIST:
                                    TidalPlaylistsItem playlistsItem;
                                    playlistsItem = new TidalPlaylistsItem(firstId, new TidalPlaylistsTreeInfo(mContext, property), arg);
                                    treeItem = playlistsItem.findTreeItem(id);
                                    break;

                                case ALBUM:
                                    TidalAlbumsItem albumsItem;
                                    albumsItem = new TidalAlbumsItem(firstId, new TidalAlbumsTreeInfo(mContext, property), arg);
                                    treeItem = albumsItem.findTreeItem(id);
                                    break;

                                case ARTIST:
                                    TidalArtistsItem artistsItem;
                                    artistsItem = new TidalArtistsItem(firstId, new TidalArtistsTreeInfo(mContext, property), arg);
                                    treeItem = artistsItem.findTreeItem(id);
                                    break;

                                case TRACK:
                                    TidalTracksItem tracksItem;
                                    tracksItem = new TidalTracksItem(firstId, new TidalTracksTreeInfo(mContext, property), arg);
                                    treeItem = tracksItem.findTreeItem(id);
                                    break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Searches each section folder; a match needs the first segment to equal a section id,
            // so "5$2" gives the favorite albums folder.
            if ((treeItem == null) && (mRootItem != null)) {
                TidalTreeItem[] childItems = mRootItem.getChildItems();
                for (TidalTreeItem childItem : childItems) {
                    treeItem = childItem.findTreeItem(id);
                    if (treeItem != null) {
                        break;
                    }
                }
            }
        } else {
            treeItem = mRootItem;
        }
        return treeItem;
    }

    /**
     * The root has a null group, id and title, so section ids become the first path segment.
     * WHATS_NEW, TIDAL_RISING and MY_FAVORITES hold fixed folders with one on-demand child each;
     * PLAYLISTS, GENRES and MY_PLAYLISTS hold one on-demand child directly. The favorites infos
     * are marked favorite and carry their own sort options.
     */
    private TidalTreeItem initRootItem() {
        return new TidalTreeItem(null, null, null,
                new TidalTreeItem(TidalTreeGroup.WHATS_NEW, TidalTreeGroup.WHATS_NEW.getId(), mContext.getString(R.string.tidal_whats_new),
                        new TidalTreeItem(TidalTreeGroup.WHATS_NEW, "1", mContext.getString(R.string.tidal_playlists),
                                new TidalCategoryTreeInfo(mContext, TidalTreeGroup.WHATS_NEW, TidalCategoryTreeInfo.CategoryType.FEATURED_PLAYLISTS)),
                        new TidalTreeItem(TidalTreeGroup.WHATS_NEW, "2", mContext.getString(R.string.tidal_albums),
                                new TidalCategoryTreeInfo(mContext, TidalTreeGroup.WHATS_NEW, TidalCategoryTreeInfo.CategoryType.FEATURED_ALBUMS)),
                        new TidalTreeItem(TidalTreeGroup.WHATS_NEW, "3", mContext.getString(R.string.tidal_tracks),
                                new TidalCategoryTreeInfo(mContext, TidalTreeGroup.WHATS_NEW, TidalCategoryTreeInfo.CategoryType.FEATURED_TRACKS))),
                new TidalTreeItem(TidalTreeGroup.TIDAL_RISING, TidalTreeGroup.TIDAL_RISING.getId(), mContext.getString(R.string.tidal_rising),
                        new TidalTreeItem(TidalTreeGroup.TIDAL_RISING, "1", mContext.getString(R.string.tidal_albums),
                                new TidalAlbumsTreeInfo(mContext, TidalTreeGroup.TIDAL_RISING, "rising/new/albums", TidalSortOption.NONE, false)),
                        new TidalTreeItem(TidalTreeGroup.TIDAL_RISING, "2", mContext.getString(R.string.tidal_tracks),
                                new TidalTracksTreeInfo(mContext, TidalTreeGroup.TIDAL_RISING, "rising/new/tracks", TidalSortOption.NONE, false))),
                new TidalTreeItem(TidalTreeGroup.PLAYLISTS, TidalTreeGroup.PLAYLISTS.getId(), mContext.getString(R.string.tidal_playlists),
                        new TidalCategoryTreeInfo(mContext, TidalTreeGroup.PLAYLISTS, TidalCategoryTreeInfo.CategoryType.MOODS)),
                new TidalTreeItem(TidalTreeGroup.GENRES, TidalTreeGroup.GENRES.getId(), mContext.getString(R.string.tidal_genres),
                        new TidalCategoryTreeInfo(mContext, TidalTreeGroup.GENRES, TidalCategoryTreeInfo.CategoryType.GENRES)),
                new TidalTreeItem(TidalTreeGroup.MY_FAVORITES, TidalTreeGroup.MY_FAVORITES.getId(), mContext.getString(R.string.tidal_my_favorites),
                        new TidalTreeItem(TidalTreeGroup.MY_FAVORITES, "1", mContext.getString(R.string.tidal_playlists),
                                new TidalPlaylistsTreeInfo(mContext, TidalTreeGroup.MY_FAVORITES, "users/{user}/favorites/playlists", TidalSortOption.FAVORITE_PLAYLIST, true)),
                        new TidalTreeItem(TidalTreeGroup.MY_FAVORITES, "2", mContext.getString(R.string.tidal_albums),
                                new TidalAlbumsTreeInfo(mContext, TidalTreeGroup.MY_FAVORITES, "users/{user}/favorites/albums", TidalSortOption.FAVORITE_ALBUMS, true)),
                        new TidalTreeItem(TidalTreeGroup.MY_FAVORITES, "3", mContext.getString(R.string.tidal_tracks),
                                new TidalTracksTreeInfo(mContext, TidalTreeGroup.MY_FAVORITES, "users/{user}/favorites/tracks", TidalSortOption.FAVORITE_TRACKS, true)),
                        new TidalTreeItem(TidalTreeGroup.MY_FAVORITES, "4", mContext.getString(R.string.tidal_artists),
                                new TidalArtistsTreeInfo(mContext, TidalTreeGroup.MY_FAVORITES, "users/{user}/favorites/artists", TidalSortOption.FAVORITE_ARTISTS, true))),
                new TidalTreeItem(TidalTreeGroup.MY_PLAYLISTS, TidalTreeGroup.MY_PLAYLISTS.getId(), mContext.getString(R.string.tidal_my_playlists),
                        new TidalPlaylistsTreeInfo(mContext, TidalTreeGroup.MY_PLAYLISTS, "users/{user}/playlists", TidalSortOption.MY_PLAYLISTS, false))
        );
    }

    /**
     * Standalone items with group NONE, no parent and no arguments. Their infos come from a
     * property, so getUrl returns null, and child templates such as "albums/{albumId}/tracks"
     * still need arguments supplied through setArguments.
     */
    TidalAlbumsItem createAlbumsItem() {
        return new TidalAlbumsItem(new TidalAlbumsTreeInfo(mContext, new TidalTreeProperty(TidalTreeGroup.NONE, TidalTreeType.ALBUM, TidalSortOption.NONE, false)));
    }

    TidalArtistsItem createArtistsItem() {
        return new TidalArtistsItem(new TidalArtistsTreeInfo(mContext, new TidalTreeProperty(TidalTreeGroup.NONE, TidalTreeType.ARTIST, TidalSortOption.NONE, false)));
    }

    TidalPlaylistsItem createPlaylistsItem() {
        return new TidalPlaylistsItem(new TidalPlaylistsTreeInfo(mContext, new TidalTreeProperty(TidalTreeGroup.NONE, TidalTreeType.PLAYLIST, TidalSortOption.NONE, false)));
    }

    /**
     * Same as the instance createPlaylistsItem, but takes the Context directly, so it needs no
     * manager.
     */
    public static TidalPlaylistsItem createPlaylistsItem(Context context) {
        return new TidalPlaylistsItem(new TidalPlaylistsTreeInfo(context, new TidalTreeProperty(TidalTreeGroup.NONE, TidalTreeType.PLAYLIST, TidalSortOption.NONE, false)));
    }

    TidalTracksItem createTracksItem() {
        return new TidalTracksItem(new TidalTracksTreeInfo(mContext, new TidalTreeProperty(TidalTreeGroup.NONE, TidalTreeType.TRACK, TidalSortOption.NONE, false)));
    }
}
