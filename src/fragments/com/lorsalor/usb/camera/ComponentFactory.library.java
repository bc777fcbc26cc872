// Library code that R8 had merged into ComponentFactory (its non-app cases and helpers), cut from that
// class and kept here, out of the build. Not compiled; see README.

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.sessions.FirebaseSessionsRegistrar;

import java.util.ArrayList;
import java.util.Set;

 * One class serves several callbacks; kind selects the component built in b().

public final class ComponentFactory implements G2.f_2, j1.f_2, u2.x_2 {

    // Reads every transport context that still has stored events
    @Override
    public final Object apply(Object obj) {
        Cursor rawQuery = ((SQLiteDatabase) obj).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
        try {
            ArrayList arrayList = new ArrayList();
            // One row per context; extras stored as Base64 are decoded, and a null column stays
            // null.
            while (rawQuery.moveToNext()) {
                M1.e_2 builder = c1.j.a();
                builder.B(rawQuery.getString(1));
                builder.z = m1.a_2.b(rawQuery.getInt(2));
                String string = rawQuery.getString(3);
                builder.y = string == null ? null : Base64.decode(string, 0);
                arrayList.add(builder.i());
            }
            return arrayList;
        } finally {
            rawQuery.close();
        }
    }


    public final Object b(G2.u_2 container) {
        // Kinds 1, 3 and 5 have their own registrar; any other kind falls through to
        // FirebaseSessionsRegistrar.a.
        switch (this.kind) {
            case 1:
                return FirebaseInstallationsRegistrar.a(container);
            case 3: {
                Set set = container.m(n3.a_2.class);
                n3.c_2 registrar = n3.c_2.y;
                // Double-checked creation so concurrent calls share the single instance kept in
                // n3.c_2.y.
                if (registrar == null) {
                    synchronized (n3.c_2.class) {
                        registrar = n3.c_2.y;
                        if (registrar == null) {
                            registrar = new n3.c_2(0);
                            n3.c_2.y = registrar;
                        }
                    }
                }
                return new n3.b_2(set, registrar);
            }
            case 5:
                return FirebaseSessionsRegistrar.b(container);
            default:
                return FirebaseSessionsRegistrar.a(container);
        }
