package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.Family;
import com.telratra.medicalrecords.entities.MedicalCard;
import com.telratra.medicalrecords.entities.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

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
        UserEntity loggedIn = UserEntityDbHelper.selectLoginUser(context);
        assertEquals("7", loggedIn.getUid());
        loggedIn.setState(1);
        UserEntityDbHelper.update(context, loggedIn, "state");
        assertNull(UserEntityDbHelper.selectLoginUser(context));
        assertEquals("t1", UserEntityDbHelper.selectLogOutUser(context).get(0).getToken());

        FamilyDbHelper.insertAll(context, Arrays.asList(family(11, "张三", 7), family(12, "李四", 7), family(13, "王五", 8)));
        List<Family> mine = FamilyDbHelper.selecteAll(context, "userID=7", "familyid", true);
        assertEquals(2, mine.size());
        assertEquals("李四", mine.get(0).name);
        Family zhang = FamilyDbHelper.selecte(context, "familyid=11", null, false);
        zhang.name = "张三丰";
        zhang.mobile = "139";
        FamilyDbHelper.update(context, zhang, "name");
        Family updated = FamilyDbHelper.selecte(context, "familyid=11", null, false);
        assertEquals("张三丰", updated.name);
        assertNull("only the named column is written", updated.mobile);

        MedicalCardDbHelper.insertAll(context, Arrays.asList(
                new MedicalCard(1, "H1", "第一医院", "A001", 11), new MedicalCard(2, "H2", "第二医院", "B002", 11)));
        MedicalCard card = MedicalCardDbHelper.selecte(context, "subjection=11 and hospitalCode='H2'", null, false);
        assertEquals("B002", card.cardNum);
        card.cardNum = "B003";
        MedicalCardDbHelper.update(context, card);
        assertEquals("B003", MedicalCardDbHelper.selecte(context, "mid=2", null, false).cardNum);
        MedicalCardDbHelper.delete(context, card);
        assertEquals(1, MedicalCardDbHelper.selecteAll(context, "subjection=11", null, false).size());

        FamilyDbHelper.delete(context, updated);
        assertNull(FamilyDbHelper.selecte(context, "familyid=11", null, false));
        assertEquals(2, FamilyDbHelper.selectAll(context).size());
    }

    @Test
    public void uniqueCardIndexRefusesADuplicateAndTheRowStays() {
        MedicalCardDbHelper.insert(context, new MedicalCard(1, "H1", "第一医院", "A001", 11));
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
        helper.replace(stored);
        List<Family> all = helper.selecteAll();
        assertEquals(1, all.size());
        assertEquals("赵七", all.get(0).name);
        helper.replace(family(22, "钱八", 7));
        assertEquals(2, helper.selecteAll().size());
    }

    @Test
    public void whereClauseAndOrderingSelectOnlyMatchingRows() {
        FamilyDbHelper.insertAll(context, Arrays.asList(family(31, "甲", 5), family(32, "乙", 5), family(33, "丙", 6)));
        List<Family> ordered = FamilyDbHelper.selecteAll(context, "userID=5 and name!='乙'", "familyid", false);
        assertEquals(1, ordered.size());
        assertEquals(31, ordered.get(0).fid);
        assertEquals(0, FamilyDbHelper.selecteAll(context, "userID=99", null, false).size());
        assertNull("a bad where clause is swallowed and gives null",
                FamilyDbHelper.selecteAll(context, "nosuchcolumn=1", null, false));
    }
}
