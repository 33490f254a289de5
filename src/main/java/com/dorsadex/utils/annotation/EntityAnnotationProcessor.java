/*
 * Annotation processor that writes a companion source file, named after the class plus Meta, for
 * each class annotated as a JPA mapped superclass, entity or embeddable. process gathers the three
 * element sets in turn, and buildMetaClassForElements writes each file in a fixed order: package
 * and import, class header, static field-name constants, static link starters and the nested Link
 * class, the nested DB class with table, column and foreign-key names, then the closing brace.
 * Generated Meta classes follow the class hierarchy: when the direct superclass is a mapped
 * superclass or carries Inheritance, the Meta class and its Link class extend the parent's. Every
 * section selects fields through the same filter, isGenerationRequired.
 */
package com.dorsadex.utils.annotation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Generate MetaObject metaObject where all column and join columns names are added as string constants.
 * This is done in order to avoid hardcoding fields in HQL/SQL queries.
 * All {@link javax.persistence.MappedSuperclass}, {@link javax.persistence.Entity} and
 * {@link javax.persistence.Embeddable} objects will have MetaObject metaObject.
 * It will help to avoid hardcoded columns and simplify columns types refactoring.
 */
@SupportedAnnotationTypes({
    "javax.persistence.Entity", "javax.persistence.Column"
})
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class EntityAnnotationProcessor extends AbstractProcessor {

  // Format for the DB constant that holds a join column name, e.g. field owner gives the constant
  // _link_owner.
  private static final String FOREIGN_KEY_TEMPLATE = "_link_%s";
  // Added to the class name to name the generated class, e.g. Order gives OrderMeta.
  private static final String META_CLASS_SUFFIX = "Meta";
  // Used both as the name of the nested DB class and as the name of the static instance of it.
  private static final String DB_CLASS_NAME = "DB";
  // Name of the nested link class; other Meta classes refer to it as XMeta.Link in return types.
  private static final String LINK_CLASS = "Link";
  private static final String TABLE_NAME_VAR = "TABLE";
  private static final String ALL_FIELDS_VAR = "ALL_FIELDS";
  private static final String DISCRIMINATOR_COLUMN_VAR = "DISCRIMINATOR_COLUMN";

  // Returns true, so this processor claims the supported annotation types.
  @Override
  public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
    Set<? extends Element> entityElements = roundEnv.getElementsAnnotatedWith(MappedSuperclass.class);
    buildMetaClassForElements(entityElements);

    entityElements = roundEnv.getElementsAnnotatedWith(Entity.class);
    buildMetaClassForElements(entityElements);

    entityElements = roundEnv.getElementsAnnotatedWith(Embeddable.class);
    buildMetaClassForElements(entityElements);

    return true;
  }

  // Only class elements get a Meta file; other kinds only produce the NOTE message. A failure
  // while writing one file is reported as a compile ERROR, and the loop goes on with the next
  // element.
  private void buildMetaClassForElements(Set<? extends Element> entityElements) {
    for (Element entityElement : entityElements) {
      String message = "annotation found in " + entityElement.getSimpleName() + ":" + entityElement.getKind();
      processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, message);

      if (entityElement.getKind() == ElementKind.CLASS) {
        try {
          TypeElement typeEntityElement = (TypeElement) entityElement;
          // The cast assumes a top-level class enclosed directly by its package; for a nested
          // class the enclosing element is a type, and the resulting exception ends in the catch
          // below.
          PackageElement packageElement = (PackageElement) typeEntityElement.getEnclosingElement();

          String fileNameShort = typeEntityElement.getSimpleName() + META_CLASS_SUFFIX;
          String fileName = typeEntityElement.getQualifiedName() + META_CLASS_SUFFIX;
          // The qualified name plus Meta puts the file in the entity's package, e.g. com.x.Order
          // gives com.x.OrderMeta.
          JavaFileObject builderFile = processingEnv.getFiler().createSourceFile(fileName);
          // Null when the superclass has no Meta class to extend.
          String superClassMeta = getSuperclassMeta(typeEntityElement);

          // The order of the build calls below is the order of the text in the generated source.
          BufferedWriter out = new BufferedWriter(builderFile.openWriter());
          buildPackageAndImports(packageElement, out);
          buildClassDefinition(fileNameShort, superClassMeta, out);
          buildFieldConstants(typeEntityElement, out);
          buildLinkMethodsAndInnerClass(typeEntityElement, superClassMeta, out);
          buildDbObject(typeEntityElement, out);
          buildClassFinish(out);
          // Closing flushes the buffered text into the generated file.
          out.close();
        } catch (Exception e) {
          processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.toString());
          e.printStackTrace();
        }
      }
    }
  }

  // Emits a static DB instance and the nested DB class it creates, so generated code reaches
  // database names through XMeta.DB. Table and discriminator names are written only for entities,
  // never for mapped superclasses or embeddables.
  private void buildDbObject(TypeElement typeEntityElement, BufferedWriter out) throws IOException {
    out.append(String.format("    public static final %s %s = new %s();\n\n", DB_CLASS_NAME, DB_CLASS_NAME, DB_CLASS_NAME));
    out.append("    public static class DB {\n");
    if (typeEntityElement.getAnnotation(Entity.class) != null) {
      buildTableName(typeEntityElement, out);
      buildDiscriminatorColumnName(typeEntityElement, out);
    }
    buildDbFieldConstants(typeEntityElement, out);
    buildDbEntityLinks(typeEntityElement, out);
    out.append("    }\n");
  }

  // The table name defaults to the simple class name, and a non-empty Table name replaces it, e.g.
  // class Order with @Table(name = "orders") gives TABLE = "orders".
  private void buildTableName(TypeElement typeEntityElement, BufferedWriter out) throws IOException {
    String tableName = typeEntityElement.getSimpleName().toString();
    Table table = typeEntityElement.getAnnotation(Table.class);
    if (table != null && !StringUtils.isEmpty(table.name())) {
      tableName = table.name();
    }
    out.append(String.format("        public final String %s = \"%s\";\n\n", TABLE_NAME_VAR, tableName));
  }

  // Writes the constant only when this class itself carries a DiscriminatorColumn with a non-empty
  // name; otherwise nothing is emitted.
  private void buildDiscriminatorColumnName(TypeElement typeEntityElement, BufferedWriter out) throws IOException {
    DiscriminatorColumn discriminatorColumn = typeEntityElement.getAnnotation(DiscriminatorColumn.class);
    if (discriminatorColumn != null && !StringUtils.isEmpty(discriminatorColumn.name())) {
      out.append(String.format("        public final String %s = \"%s\";\n\n", DISCRIMINATOR_COLUMN_VAR, discriminatorColumn.name()));
    }
  }

  // Returns the parent's Meta class name when the direct superclass carries MappedSuperclass or
  // Inheritance and its qualified name does not start with org.hibernate. Otherwise it returns
  // null and the generated class extends nothing.
  private String getSuperclassMeta(TypeElement typeEntityElement) {
    String result = null;
    TypeMirror classMirror = typeEntityElement.getSuperclass();
    if (classMirror != null) {
      DeclaredType declaredType = (DeclaredType) classMirror;
      TypeElement parentElement = (TypeElement) declaredType.asElement();
      MappedSuperclass superClassAnnotation = parentElement.getAnnotation(MappedSuperclass.class);
      Inheritance inheritance = parentElement.getAnnotation(Inheritance.class);
      String superClassName = parentElement.getQualifiedName().toString();
      if ((superClassAnnotation != null || inheritance != null) && !superClassName.startsWith("org.hibernate")) {
        result = superClassName + META_CLASS_SUFFIX;
      }
    }

    return result;
  }

  // Writes the header comment, SuppressWarnings and the class opening, with an extends clause only
  // when a parent Meta name is given.
  private void buildClassDefinition(String className, String superClassName, BufferedWriter out) throws IOException {
    out.append("/**\n");
    out.append(" * AUTO-GENERATED. DO NOT MODIFY!\n");
    out.append(" * Please use static variables and methods to avoid hard-code of entity fields.\n");
    out.append(" * Use methods and fields of DB object in order to refer database table, columns, foreign keys, etc.\n");
    out.append("**/\n");
    out.append("@SuppressWarnings(\"all\")\n");
    out.append("public class " + className);
    if (superClassName != null) {
      out.append(" extends " + superClassName);
    }
    out.append(" {\n\n");
  }

  // Closes the generated class, so it must be the last write.
  private void buildClassFinish(BufferedWriter out) throws IOException {
    out.append("}");
  }

  // BaseLink is imported because the root Link class extends it and column methods create it.
  private void buildPackageAndImports(PackageElement packageElement, BufferedWriter out) throws IOException {
    out.append("package ").append(packageElement.getQualifiedName()).append(";\n\n");
    out.append("import " + BaseLink.class.getCanonicalName() + ";\n");
    out.append("\n");
  }

  // Writes one static constant per selected field, with the Java field name as its value, then
  // ALL_FIELDS, which joins those names with commas. For example, fields id and name give
  // ALL_FIELDS = "id,name", and no selected fields give an empty string.
  private void buildFieldConstants(TypeElement typeEntityElement, BufferedWriter out) throws IOException {
    List<String> constants = new ArrayList<>();
    for (Element element : typeEntityElement.getEnclosedElements()) {
      if (isGenerationRequired(element)) {
        out.append(String.format("    public static final String %s = \"%s\";\n", element.getSimpleName(), element.getSimpleName()));
        constants.add(element.getSimpleName().toString());
      }
    }
    out.append("\n");
    out.append(String.format("    public static final String %s = \"%s\";\n", ALL_FIELDS_VAR, StringUtils.join(constants, ",")));
    out.append("\n");
  }

  // Works on the same fields as buildFieldConstants but writes database names inside DB. A
  // non-empty Column name replaces the field name, backticks are stripped and quotes escaped, e.g.
  // @Column(name = "`order`") on field order gives order = "order". Embedded fields get no
  // constant and stay out of ALL_FIELDS. A non-empty JoinColumn name adds a _link_ constant that
  // is also kept out of ALL_FIELDS.
  private void buildDbFieldConstants(TypeElement typeEntityElement, BufferedWriter out) throws IOException {
    List<String> constants = new ArrayList<>();
    for (Element element : typeEntityElement.getEnclosedElements()) {
      if (isGenerationRequired(element)) {
        String fieldName = element.getSimpleName().toString();
        Column col = element.getAnnotation(Column.class);
        if (col != null && col.name() != null && !col.name().isEmpty()) {
          fieldName = col.name();
        }
        fieldName = removeIgnoredDbSymbols(fieldName);
        // double quotes are escaped so the name stays a valid string literal
        fieldName = fieldName.replace("\"", "\\\"");
        if (element.getAnnotation(Embedded.class) == null) {
          // embedded fields get no column constant
          out.append(String.format("        public final String %s = \"%s\";\n", element.getSimpleName(), fieldName));
          constants.add(fieldName);
        }

        JoinColumn joinCol = element.getAnnotation(JoinColumn.class);
        if (joinCol != null && joinCol.name() != null && !joinCol.name().isEmpty()) {
          // foreign key column name of the join
          String foreignKey = String.format(FOREIGN_KEY_TEMPLATE, element.getSimpleName());
          out.append(String.format("        public final String %s = \"%s\";\n", foreignKey, joinCol.name()));
        }
      }
    }
    out.append("\n");
    out.append(String.format("        public final String %s = \"%s\";\n", ALL_FIELDS_VAR, StringUtils.join(constants, ",")));
    out.append("\n");
  }

  // For example, `user_id` becomes user_id.
  String removeIgnoredDbSymbols(String fieldName) {
    // strip backtick quoting from column names
    return fieldName.replaceAll("`", "");
  }

  // Writes the withAlias starter, the static relation starters and then the nested Link class, in
  // that order; the parent Meta name decides what Link extends.
  private void buildLinkMethodsAndInnerClass(TypeElement typeEntityElement, String superClassName, BufferedWriter out) throws IOException {
    buildAliasLinkStarter(out);
    buildEntityLinkStarters(typeEntityElement, out);
    buildInnerLinkClass(typeEntityElement, out, superClassName);
  }

  // withAlias starts a path at the alias, e.g. OrderMeta.withAlias("o").id() returns "o.id" when
  // id is a Column field.
  private void buildAliasLinkStarter(BufferedWriter out) throws IOException {
    out.append("    public static Link withAlias(String alias) {\n");
    out.append("        return new Link(alias);\n");
    out.append("    }\n\n");
  }

  // Each selected field without Column gets a static method that returns the target class's Link,
  // rooted at the field name. The target comes from the field type when that is an entity or
  // embeddable, otherwise from the last type argument of a generic type. Fields with neither get
  // no method.
  private void buildEntityLinkStarters(TypeElement typeEntityElement, BufferedWriter out) throws IOException {
    for (Element element : typeEntityElement.getEnclosedElements()) {
      String fieldName = element.getSimpleName().toString();
      if (isGenerationRequired(element) && element.getAnnotation(Column.class) == null) {
        String methodName = prepareMethodName(fieldName);
        String fieldClassName = null;
        Element fieldElement = processingEnv.getTypeUtils().asElement(element.asType());
        if (fieldElement != null && (fieldElement.getAnnotation(Entity.class) != null || fieldElement.getAnnotation(Embeddable.class) != null)) {
          // plain entity class name
          fieldClassName = fieldElement.toString();
        } else if (element.asType() instanceof DeclaredType) {
          // entity class name from the last type argument, e.g. for collections
          DeclaredType declaredField = (DeclaredType) element.asType();
          List<? extends TypeMirror> types = declaredField.getTypeArguments();
          if (!types.isEmpty()) {
            // For a Map this is the value type.
            TypeMirror mainType = types.get(types.size() - 1);
            fieldClassName = mainType.toString();
          }
        }
        if (fieldClassName != null) {
          // For example, Set<com.x.Item> items gives a method items() returning new
          // com.x.ItemMeta.Link(items), where items is the static constant "items".
          String fieldLinkClass = fieldClassName + META_CLASS_SUFFIX + "." + LINK_CLASS;
          out.append("    public static " + fieldLinkClass + " " + methodName + "() {\n");
          out.append("        return new " + fieldLinkClass + "(" + fieldName + ");\n");
          out.append("    }\n\n");
        }
      }
    }
  }

  // Inside DB, each field without Column whose type is an entity or embeddable gets a method
  // returning that type's static DB instance, so database names chain across relations, e.g.
  // customer() returns CustomerMeta.DB. Generic collection fields get no method here.
  private void buildDbEntityLinks(TypeElement typeEntityElement, BufferedWriter out) throws IOException {
    for (Element element : typeEntityElement.getEnclosedElements()) {
      String fieldName = element.getSimpleName().toString();
      if (isGenerationRequired(element) && element.getAnnotation(Column.class) == null) {
        String methodName = prepareMethodName(fieldName);
        Element fieldElement = processingEnv.getTypeUtils().asElement(element.asType());
        if (fieldElement != null && (fieldElement.getAnnotation(Entity.class) != null || fieldElement.getAnnotation(Embeddable.class) != null)) {
          // plain entity class name
          String fieldClassName = fieldElement.toString();
          String fieldLinkClass = fieldClassName + META_CLASS_SUFFIX + "." + DB_CLASS_NAME;
          out.append("        public " + fieldLinkClass + " " + methodName + "() {\n");
          out.append("            return " + fieldLinkClass + ";\n");
          out.append("        }\n\n");
        }
      }
    }
  }

  // Link extends BaseLink at the root of a hierarchy and the parent Meta's Link otherwise, so
  // inherited field methods keep working on the same path. Both constructors pass straight to the
  // superclass, and the one-argument form uses an empty prefix.
  private void buildInnerLinkClass(TypeElement typeEntityElement, BufferedWriter out, String superClassName) throws IOException {
    String superClassToLink;
    if (superClassName == null) {
      superClassToLink = BaseLink.class.getSimpleName();
    } else {
      superClassToLink = superClassName + "." + LINK_CLASS;
    }
    out.append("    public static class Link extends " + superClassToLink + " {\n");
    out.append("        public Link(String suffix) {\n");
    out.append("            super(\"\", suffix);\n");
    out.append("        }\n");
    out.append("        public Link(String prefix, String suffix) {\n");
    out.append("            super(prefix, suffix);\n");
    out.append("        }\n\n");

    // Column fields end the path with a String; entity, embeddable and generic fields return the
    // target Link rooted at the current path.
    for (Element element : typeEntityElement.getEnclosedElements()) {
      String fieldName = element.getSimpleName().toString();
      if (isGenerationRequired(element)) {
        String methodName = prepareMethodName(fieldName);
        Element fieldElement = processingEnv.getTypeUtils().asElement(element.asType());

        // Column is checked first, so a Column field always gets a String method, e.g. link "o"
        // and field status give "o.status".
        if (element.getAnnotation(Column.class) != null) {
          out.append("        public String " + methodName + "() {\n");
          out.append("            return new " + BaseLink.class.getSimpleName() + "(this.link, " + fieldName + ").toString();\n");
          out.append("        }\n\n");
        } else if (fieldElement != null && (fieldElement.getAnnotation(Entity.class) != null || fieldElement.getAnnotation(Embeddable.class) != null)) {
          // plain entity class name
          String fieldClassName = fieldElement.toString();
          String fieldLinkClass = fieldClassName + META_CLASS_SUFFIX + "." + LINK_CLASS;
          out.append("        public " + fieldLinkClass + " " + methodName + "() {\n");
          out.append("            return new " + fieldLinkClass + "(this.link, " + fieldName + ");\n");
          out.append("        }\n\n");

        } else if (element.asType() instanceof DeclaredType) {
          // entity class name from the last type argument, e.g. for collections
          DeclaredType declaredField = (DeclaredType) element.asType();
          List<? extends TypeMirror> types = declaredField.getTypeArguments();
          if (!types.isEmpty()) {
            // As in the static starters, the last type argument is used, so a Map gives its value
            // type.
            TypeMirror mainType = types.get(types.size() - 1);
            String fieldClassName = mainType.toString();
            String fieldLinkClass = fieldClassName + META_CLASS_SUFFIX + "." + LINK_CLASS;
            out.append("        public " + fieldLinkClass + " " + methodName + "() {\n");
            out.append("            return new " + fieldLinkClass + "(this.link, " + fieldName + ");\n");
            out.append("        }\n\n");
          }
        }
      }
    }

    out.append("    }\n\n");
  }

  // Adds an underscore when the field name matches a public method of Object, e.g. field getClass
  // gives method getClass_. getMethods lists public methods only.
  private String prepareMethodName(String fieldName) {
    // avoid clashes with method names of Object class
    Method[] methods = Object.class.getMethods();
    for (Method m : methods) {
      if (m.getName().equals(fieldName)) {
        return fieldName + "_";
      }
    }
    return fieldName;
  }

  // Selects only fields that carry at least one of Column, Version, OneToOne, OneToMany,
  // ManyToOne, ManyToMany, Embedded or Lob. Every other enclosed element is skipped, including
  // methods and unannotated fields.
  private boolean isGenerationRequired(Element element) {
    return element.getKind() == ElementKind.FIELD &&
        (element.getAnnotation(Column.class) != null ||
            element.getAnnotation(Version.class) != null ||
            element.getAnnotation(OneToOne.class) != null ||
            element.getAnnotation(OneToMany.class) != null ||
            element.getAnnotation(ManyToOne.class) != null ||
            element.getAnnotation(ManyToMany.class) != null ||
            element.getAnnotation(Embedded.class) != null ||
            element.getAnnotation(Lob.class) != null);
  }
}
