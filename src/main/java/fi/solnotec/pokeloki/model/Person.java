package fi.solnotec.pokeloki.model;

import java.util.Objects;

/**
 * A person involved in an entry, described by three codes. type: 0 unknown, 1 personnel,
 * 2 customer. sex: 0 unknown, 1 male, 2 female. age: 0 unknown, 1 child, 2 young, 3 middle age,
 * 4 old. Two persons with the same codes are equal.
 */
public class Person {
    private static final String[] TYPE_NAMES = {"henkil\u00f6kunta", "asiakas"};
    private static final String[] SEX_NAMES = {"mies", "nainen"};
    private static final String[] AGE_NAMES = {"lapsi", "nuori", "keski-ik\u00e4inen", "vanha"};

    private int type;
    private int sex;
    private int age;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Person person = (Person) o;
        return type == person.type && sex == person.sex && age == person.age;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, sex, age);
    }

    /**
     * The known codes in words, joined with ", ", for example "asiakas, mies, nuori". Unknown
     * codes are left out, and a person with no known code gives "tuntematon".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendName(sb, TYPE_NAMES, type);
        appendName(sb, SEX_NAMES, sex);
        appendName(sb, AGE_NAMES, age);
        return sb.length() > 0 ? sb.toString() : "tuntematon";
    }

    private static void appendName(StringBuilder sb, String[] names, int code) {
        if (code >= 1 && code <= names.length) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(names[code - 1]);
        }
    }
}
