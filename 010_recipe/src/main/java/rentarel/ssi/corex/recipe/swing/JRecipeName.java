/*
 * Shows a form with a name field and a description field that edits a Recipe directly. setObject
 * stores the recipe and fills both fields from it. From then on, every document event in a field
 * writes the field's full text back through setName or setDescription. Until a recipe is set, the
 * handlers do nothing.
 */
package rentarel.ssi.corex.recipe.swing;

import java.beans.Customizer;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.Recipe;

public class JRecipeName extends JValidatingPanel
                         implements Customizer {
  protected Recipe recipe;
  protected final JTextField name = new JTextField();
  protected final JTextField description = new JTextField();

  public JRecipeName() {
    super();
    this.name.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent ev) {
        nameGuiChanged();
      }

      @Override
      public void insertUpdate(DocumentEvent ev) {
        nameGuiChanged();
      }

      @Override
      public void removeUpdate(DocumentEvent ev) {
        nameGuiChanged();
      }
    });
    this.description.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent ev) {
        descriptionGuiChanged();
      }

      @Override
      public void insertUpdate(DocumentEvent ev) {
        descriptionGuiChanged();
      }

      @Override
      public void removeUpdate(DocumentEvent ev) {
        descriptionGuiChanged();
      }
    });

    // Labels sit in column 1 at their preferred width and fields fill column 3, with a 4-pixel gap
    // between them and 5-pixel margins.
    this.setLayout(new TableLayout(new double[][] { {5, TableLayout.PREFERRED, 4, TableLayout.FILL, 5} , {
        5, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 5} }));
    this.add(new JLabel("Name:"), "1 1 l c");
    this.add(this.name, "3 1 f c");
    this.add(new JLabel("Description:"), "1 3 l c");
    this.add(this.description, "3 3 f c");
  }

  private void nameGuiChanged() {
    if (this.recipe != null) {
      this.recipe.setName(this.name.getText());
    }
  }

  private void descriptionGuiChanged() {
    if (this.recipe != null) {
      this.recipe.setDescription(this.description.getText());
    }
  }

  @Override
  public void setObject(Object object) {
    // The recipe is assigned before the fields are filled, so the document events raised by
    // setText also write these values back into the same recipe.
    this.recipe = (Recipe) object;
    this.name.setText(this.recipe.getName());
    this.description.setText(this.recipe.getDescription());
  }

}
