/*
 * Holds one DAO per entity type for a single greenDAO session, all working on the session's
 * database. The constructor takes the configs DaoMaster registered and clones each, so this
 * session gets its own identity scope of the requested type. It then builds each DAO from its
 * clone and registers the DAO under its entity class, so the base session's generic insert, load
 * and query methods can find it. clear() empties every one of those identity caches, and the
 * getters return the same DAO instances for the life of the session.
 */
package zenrabex.greendao.dao.gen;

import com.cyvivan.apk.model.articles_backup;
import com.cyvivan.apk.model.local_setting;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.book_details;
import com.cyvivan.apk.model.sync.book_draft_rts;
import com.cyvivan.apk.model.sync.book_drafts;
import com.cyvivan.apk.model.sync.book_maps;
import com.cyvivan.apk.model.sync.book_volumes;
import com.cyvivan.apk.model.sync.inspirations;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.model.sync.word_histories;
import com.cyvivan.apk.model.users;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * Each DAO is created once in the constructor and handed out unchanged by its getter, so all
     * callers of this session share it and its cache.
     */
    private final articles_backupDao articles_backupDao;
    private final local_settingDao local_settingDao;
    private final articlesDao articlesDao;
    private final book_detailsDao book_detailsDao;
    private final book_draft_rtsDao book_draft_rtsDao;
    private final book_draftsDao book_draftsDao;
    private final book_mapsDao book_mapsDao;
    private final book_volumesDao book_volumesDao;
    private final inspirationsDao inspirationsDao;
    private final rolesDao rolesDao;
    private final word_historiesDao word_historiesDao;
    private final usersDao usersDao;

    /**
     * Per-session copies of the master's configs. Each holds this session's identity scope, which
     * clear() empties.
     */
    private final DaoConfig articles_backupDaoConfig;
    private final DaoConfig local_settingDaoConfig;
    private final DaoConfig articlesDaoConfig;
    private final DaoConfig book_detailsDaoConfig;
    private final DaoConfig book_draft_rtsDaoConfig;
    private final DaoConfig book_draftsDaoConfig;
    private final DaoConfig book_mapsDaoConfig;
    private final DaoConfig book_volumesDaoConfig;
    private final DaoConfig inspirationsDaoConfig;
    private final DaoConfig rolesDaoConfig;
    private final DaoConfig word_historiesDaoConfig;
    private final DaoConfig usersDaoConfig;

    /**
     * daoConfigMap needs an entry for each of the twelve DAO classes. A missing entry makes get
     * return null, and the clone call then throws NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the master's config untouched, so two sessions from the same DaoMaster do
        // not share cached entities. initIdentityScope then attaches a cache of the requested type
        // to this copy.
        articles_backupDaoConfig = daoConfigMap.get(articles_backupDao.class).clone();
        articles_backupDaoConfig.initIdentityScope(type);

        local_settingDaoConfig = daoConfigMap.get(local_settingDao.class).clone();
        local_settingDaoConfig.initIdentityScope(type);

        articlesDaoConfig = daoConfigMap.get(articlesDao.class).clone();
        articlesDaoConfig.initIdentityScope(type);

        book_detailsDaoConfig = daoConfigMap.get(book_detailsDao.class).clone();
        book_detailsDaoConfig.initIdentityScope(type);

        book_draft_rtsDaoConfig = daoConfigMap.get(book_draft_rtsDao.class).clone();
        book_draft_rtsDaoConfig.initIdentityScope(type);

        book_draftsDaoConfig = daoConfigMap.get(book_draftsDao.class).clone();
        book_draftsDaoConfig.initIdentityScope(type);

        book_mapsDaoConfig = daoConfigMap.get(book_mapsDao.class).clone();
        book_mapsDaoConfig.initIdentityScope(type);

        book_volumesDaoConfig = daoConfigMap.get(book_volumesDao.class).clone();
        book_volumesDaoConfig.initIdentityScope(type);

        inspirationsDaoConfig = daoConfigMap.get(inspirationsDao.class).clone();
        inspirationsDaoConfig.initIdentityScope(type);

        rolesDaoConfig = daoConfigMap.get(rolesDao.class).clone();
        rolesDaoConfig.initIdentityScope(type);

        word_historiesDaoConfig = daoConfigMap.get(word_historiesDao.class).clone();
        word_historiesDaoConfig.initIdentityScope(type);

        usersDaoConfig = daoConfigMap.get(usersDao.class).clone();
        usersDaoConfig.initIdentityScope(type);

        // The DAOs are built only after all configs are cloned and scoped. Each DAO receives this
        // session as its owner.
        articles_backupDao = new articles_backupDao(articles_backupDaoConfig, this);
        local_settingDao = new local_settingDao(local_settingDaoConfig, this);
        articlesDao = new articlesDao(articlesDaoConfig, this);
        book_detailsDao = new book_detailsDao(book_detailsDaoConfig, this);
        book_draft_rtsDao = new book_draft_rtsDao(book_draft_rtsDaoConfig, this);
        book_draftsDao = new book_draftsDao(book_draftsDaoConfig, this);
        book_mapsDao = new book_mapsDao(book_mapsDaoConfig, this);
        book_volumesDao = new book_volumesDao(book_volumesDaoConfig, this);
        inspirationsDao = new inspirationsDao(inspirationsDaoConfig, this);
        rolesDao = new rolesDao(rolesDaoConfig, this);
        word_historiesDao = new word_historiesDao(word_historiesDaoConfig, this);
        usersDao = new usersDao(usersDaoConfig, this);

        // Maps each entity class to its DAO so the inherited generic methods, such as
        // insert(entity) or load(class, key), can dispatch on the entity's class. An entity type
        // left out here makes those calls fail for it.
        registerDao(articles_backup.class, articles_backupDao);
        registerDao(local_setting.class, local_settingDao);
        registerDao(articles.class, articlesDao);
        registerDao(book_details.class, book_detailsDao);
        registerDao(book_draft_rts.class, book_draft_rtsDao);
        registerDao(book_drafts.class, book_draftsDao);
        registerDao(book_maps.class, book_mapsDao);
        registerDao(book_volumes.class, book_volumesDao);
        registerDao(inspirations.class, inspirationsDao);
        registerDao(roles.class, rolesDao);
        registerDao(word_histories.class, word_historiesDao);
        registerDao(users.class, usersDao);
    }
    
    /**
     * Empties each identity cache, so later loads read rows from the database instead of returning
     * previously cached objects. The DAOs and configs remain usable afterwards.
     */
    public void clear() {
        articles_backupDaoConfig.clearIdentityScope();
        local_settingDaoConfig.clearIdentityScope();
        articlesDaoConfig.clearIdentityScope();
        book_detailsDaoConfig.clearIdentityScope();
        book_draft_rtsDaoConfig.clearIdentityScope();
        book_draftsDaoConfig.clearIdentityScope();
        book_mapsDaoConfig.clearIdentityScope();
        book_volumesDaoConfig.clearIdentityScope();
        inspirationsDaoConfig.clearIdentityScope();
        rolesDaoConfig.clearIdentityScope();
        word_historiesDaoConfig.clearIdentityScope();
        usersDaoConfig.clearIdentityScope();
    }

    /**
     * Does no lookup and returns the instance built in the constructor, so repeated calls give the
     * same object.
     */
    public articles_backupDao getArticles_backupDao() {
        return articles_backupDao;
    }

    public local_settingDao getLocal_settingDao() {
        return local_settingDao;
    }

    public articlesDao getArticlesDao() {
        return articlesDao;
    }

    public book_detailsDao getBook_detailsDao() {
        return book_detailsDao;
    }

    public book_draft_rtsDao getBook_draft_rtsDao() {
        return book_draft_rtsDao;
    }

    public book_draftsDao getBook_draftsDao() {
        return book_draftsDao;
    }

    public book_mapsDao getBook_mapsDao() {
        return book_mapsDao;
    }

    public book_volumesDao getBook_volumesDao() {
        return book_volumesDao;
    }

    public inspirationsDao getInspirationsDao() {
        return inspirationsDao;
    }

    public rolesDao getRolesDao() {
        return rolesDao;
    }

    public word_historiesDao getWord_historiesDao() {
        return word_historiesDao;
    }

    /**
     * Like every getter above, it cannot return null once the constructor has completed.
     */
    public usersDao getUsersDao() {
        return usersDao;
    }

}
