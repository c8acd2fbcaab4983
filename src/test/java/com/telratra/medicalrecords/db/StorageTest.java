/*
 * Exercises the database helpers directly under Robolectric, with no screens and no server. The
 * static table helpers and the generic DbHelper write rows, then read them back with a raw where
 * clause, an order column and a flag, and sometimes a limit and offset. The tests check partial
 * updates, deletes, unique-index refusals, replace and a helper with its own database file. The
 * last test covers the preference store and the error log writer when the log directory does not
 * exist.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.manager.SharedPreferenceManager;
import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.InfoMessage;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.entities.MedicalRecordAttach;
import com.telratra.medicalrecords.entities.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Robolectric's application context, used for every helper and for the file paths.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Relation and isregbyself are fixed, so tests vary only the id, name and owning user.
     */
    private static Family family(int fid, String name, int userId) {
        Family f = new Family();
        f.fid = fid;
        f.name = name;
        f.relation = "1";
        f.userID = userId;
        f.isregbyself = 0;
        return f;
    }

    @Test
    public void userFamilyAndCardsAreStoredReadUpdatedAndDeleted() {
        UserEntity user = new UserEntity();
        user.setUid("7");
        user.setToken("t1");
        user.setMobile("13800000000");
        UserEntityDbHelper.insert(context, user);
        // selectLoginUser returns the row only while its state has not been set to 1.
        UserEntity loggedIn = UserEntityDbHelper.selectLoginUser(context);
        assertEquals("7", loggedIn.getUid());
        loggedIn.setState(1);
        // Only the state column is written. After that no user counts as logged in, and the same
        // row, with its token, comes back from selectLogOutUser.
        UserEntityDbHelper.update(context, loggedIn, "state");
        assertNull(UserEntityDbHelper.selectLoginUser(context));
        assertEquals("t1", UserEntityDbHelper.selectLogOutUser(context).get(0).getToken());

        FamilyDbHelper.insertAll(context, Arrays.asList(family(11, "张三", 7), family(12, "李四", 7), family(13, "王五", 8)));
        // With familyid and the flag true, id 12 comes before 11, so true orders descending; the
        // user-8 row is filtered out.
        List<Family> mine = FamilyDbHelper.selecteAll(context, "userID=7", "familyid", true);
        assertEquals(2, mine.size());
        assertEquals("李四", mine.get(0).name);
        Family zhang = FamilyDbHelper.selecte(context, "familyid=11", null, false);
        zhang.name = "张三丰";
        zhang.mobile = "139";
        // Naming a column writes only that column: name changes, while the mobile set in memory
        // stays null in storage.
        FamilyDbHelper.update(context, zhang, "name");
        Family updated = FamilyDbHelper.selecte(context, "familyid=11", null, false);
        assertEquals("张三丰", updated.name);
        assertNull("only the named column is written", updated.mobile);

        MedicalCardDbHelper.insertAll(context, Arrays.asList(
                new MedicalCard(1, "H1", "第一医院", "A001", 11), new MedicalCard(2, "H2", "第二医院", "B002", 11)));
        // Where clauses are raw SQL fragments, so string values need their own quotes.
        MedicalCard card = MedicalCardDbHelper.selecte(context, "subjection=11 and hospitalCode='H2'", null, false);
        assertEquals("B002", card.cardNum);
        card.cardNum = "B003";
        // update without column names writes the row found by its mid, 2 here.
        MedicalCardDbHelper.update(context, card);
        assertEquals("B003", MedicalCardDbHelper.selecte(context, "mid=2", null, false).cardNum);
        MedicalCardDbHelper.delete(context, card);
        assertEquals(1, MedicalCardDbHelper.selecteAll(context, "subjection=11", null, false).size());

        // Deleting member 11 leaves the other two of the three families inserted.
        FamilyDbHelper.delete(context, updated);
        assertNull(FamilyDbHelper.selecte(context, "familyid=11", null, false));
        assertEquals(2, FamilyDbHelper.selectAll(context).size());
    }

    @Test
    public void uniqueCardIndexRefusesADuplicateAndTheRowStays() {
        MedicalCardDbHelper.insert(context, new MedicalCard(1, "H1", "第一医院", "A001", 11));
        // Same hospital code, number and member as the first insert, but mid 9. The unique index
        // refuses it without an exception, and the first row, mid 1, stays.
        MedicalCardDbHelper.insert(context, new MedicalCard(9, "H1", "第一医院", "A001", 11));
        List<MedicalCard> cards = MedicalCardDbHelper.selectAll(context);
        assertEquals(1, cards.size());
        assertEquals(1, cards.get(0).mid);
    }

    @Test
    public void replaceOfAnExistingIdOverwritesInsteadOfAdding() {
        DbHelper<Family> helper = new DbHelper<Family>(context, Family.class);
        helper.insert(family(21, "赵六", 7));
        Family stored = helper.selecte("familyid=21", null, false);
        assertNotNull(stored);
        stored.name = "赵七";
        // replace overwrites when familyid already exists, leaving one row with the new name.
        helper.replace(stored);
        List<Family> all = helper.selecteAll();
        assertEquals(1, all.size());
        assertEquals("赵七", all.get(0).name);
        // A new id, 22, is added as a second row instead.
        helper.replace(family(22, "钱八", 7));
        assertEquals(2, helper.selecteAll().size());
    }

    @Test
    public void whereClauseAndOrderingSelectOnlyMatchingRows() {
        FamilyDbHelper.insertAll(context, Arrays.asList(family(31, "甲", 5), family(32, "乙", 5), family(33, "丙", 6)));
        // The flag false gives ascending order, and the not-equal filter leaves only id 31 of user
        // 5's rows.
        List<Family> ordered = FamilyDbHelper.selecteAll(context, "userID=5 and name!='乙'", "familyid", false);
        assertEquals(1, ordered.size());
        assertEquals(31, ordered.get(0).fid);
        assertEquals(0, FamilyDbHelper.selecteAll(context, "userID=99", null, false).size());
        // A where clause naming no column throws nothing: selecteAll returns null, unlike the
        // empty list it returns when no row matches.
        assertNull("a bad where clause is swallowed and gives null",
                FamilyDbHelper.selecteAll(context, "nosuchcolumn=1", null, false));
    }

    @Test
    public void aPageHasItsLimitAndOffsetAndAHelperOnItsOwnDatabaseQueriesItsEntity() {
        FamilyDbHelper.insertAll(context, Arrays.asList(family(41, "甲", 4), family(42, "乙", 4), family(43, "丙", 4)));
        // Limit 1 and offset 1 on the three rows in ascending order pick the second one, id 42.
        List<Family> page = new DbHelper<Family>(context, Family.class).selecte("userID=4", "familyid", false, 1, 1);
        assertEquals(1, page.size());
        assertEquals(42, page.get(0).fid);

        String dir = context.getDir("own", Context.MODE_PRIVATE).getPath();
        // The helper's own file own.db, at version 1 in a private app directory, is separate from
        // the shared database, so only the row inserted here is found.
        DbHelper<Family> own = new DbHelper<Family>(context, Family.class, dir, "own.db", 1, null);
        own.insert(family(44, "丁", 4));
        assertEquals(1, own.selecteAll("userID=4", null, false).size());
        own.deleteAll();
        assertEquals(0, own.selecteAll().size());
    }

    @Test
    public void attachmentAndMessageRowsReadBackAsStored() {
        MedicalRecordAttachDbHelper.insert(context, new MedicalRecordAttach("7", "2015-06-20", "第一医院", "内科", "3", "1", "", "", "2"));
        // The first constructor argument is mid, which the quoted where clause finds, and the
        // second is checkTime.
        MedicalRecordAttach attach = MedicalRecordAttachDbHelper.selecte(context, "mid='7'", null, false);
        assertEquals("2015-06-20", attach.checkTime);

        InfoMessage message = new InfoMessage();
        message.bsIsRead = 1;
        message.bsTime = 1434758400000L;
        // InfoMessage has no static helper here, so it goes through the generic DbHelper; its int
        // and long fields come back unchanged.
        DbHelper<InfoMessage> messages = new DbHelper<InfoMessage>(context, InfoMessage.class);
        messages.insert(message);
        InfoMessage stored = messages.selecte(null, null, false);
        assertEquals(1, stored.bsIsRead);
        assertEquals(1434758400000L, stored.bsTime);
    }

    @Test
    public void aDeletedPreferenceNameReadsEmptyAndAnUnwritableErrorLogIsNoCrash() {
        SharedPreferenceManager.save(Collections.singletonMap("mobile", "13800000000"), "medical_test", context);
        SharedPreferenceManager.delete(context, "medical_test");
        // After the preference file is deleted, findData gives an empty string, not null, for a
        // key saved before.
        assertEquals("", SharedPreferenceManager.findData(context, "medical_test",
                new ArrayList<String>(Collections.singletonList("mobile"))).get("mobile"));

        // The log directory is a path that was never created; saveErrInfo2File then returns null
        // instead of throwing.
        LogManager.logInit(false, context, new File(context.getCacheDir(), "no/such/dir").getPath());
        assertNull(LogManager.saveErrInfo2File(new IOException("disk full")));
    }
}
