/*
 * Finds global complex types, simple types and named model group definitions in a schema model
 * that nothing refers to. A visitor walks the model's components in a fixed order, and its hooks
 * record type definitions and model groups met with the root flag false. A group definition counts
 * as used only when its wrapped model group was already recorded. process then reports every
 * global component of each kind missing from those lists, grouped by schema tag name.
 */
package com.solbenex.xsdorphanremove;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.impl.xs.SchemaSymbols;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSModelGroupDefinition;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

public class XSDOrphanSearch {
	public XSDOrphanSearch() {
	}
	public XSDOrphans process(XSModel model) throws Exception {
		XSDOrphans result = new XSDOrphans();
		XSDModelVisitorImpl visitor = new XSDModelVisitorImpl(model);
		visitor.visit();
		// Only these three kinds are checked; global elements, attributes and attribute groups are
		// never reported.
		addOrphans(model, SchemaSymbols.ELT_COMPLEXTYPE, XSTypeDefinition.COMPLEX_TYPE, visitor.usedComplexTypeDefs, result);
		addOrphans(model, SchemaSymbols.ELT_SIMPLETYPE, XSTypeDefinition.SIMPLE_TYPE, visitor.usedSimpleTypeDefs, result);
		addOrphans(model, SchemaSymbols.ELT_GROUP, XSConstants.MODEL_GROUP_DEFINITION, visitor.usedModelGroupDefs, result);
		return result;
	}
	private void addOrphans(XSModel model, String tagname, short objtype, List<XSObject> used, XSDOrphans result) {
		XSNamedMap map = model.getComponents(objtype);
		for(int i = 0; i < map.getLength(); i++) {
			XSObject object = map.item(i);
			// Membership is a linear scan of the used list, so cost grows with components times
			// used entries.
			if(!used.contains(object)) {
				result.add(tagname, object);
				Log.info("Not used " + tagname + " " + object.getName());
			}
		}		
	}
	private class XSDModelVisitorImpl extends XSDModelVisitor {
		public List<XSObject> usedComplexTypeDefs = new ArrayList<>();
		public List<XSObject> usedSimpleTypeDefs = new ArrayList<>();
		/**
		 * Model groups are never reported themselves; this list only decides whether a group
		 * definition is used.
		 */
		public List<XSObject> usedModelGroups = new ArrayList<>();
		public List<XSObject> usedModelGroupDefs = new ArrayList<>();
		public void visit() {
			// Group definitions come last so that the model groups they wrap are already collected
			visit(XSConstants.ATTRIBUTE_DECLARATION, XSConstants.ATTRIBUTE_GROUP, XSConstants.PARTICLE, XSConstants.ELEMENT_DECLARATION, XSConstants.MODEL_GROUP, XSConstants.TYPE_DEFINITION, XSConstants.MODEL_GROUP_DEFINITION);
		}
		public XSDModelVisitorImpl(XSModel model) {
			super(model);
		}
		@Override
		protected void visit(boolean root, XSModelGroupDefinition obj) {
			if(root) {
				// Relies on group definitions being visited last, after every model group has been
				// recorded.
				if(usedModelGroups.contains(obj.getModelGroup())) usedModelGroupDefs.add(obj);
			}
		}
		@Override
		protected void visit(boolean root, XSModelGroup obj) {
			if(!root) {
				usedModelGroups.add(obj);
			}
		}
		@Override
		protected void visit(boolean root, XSComplexTypeDefinition obj) {
			if(!root) {
				usedComplexTypeDefs.add(obj);
			}
		}
		@Override
		protected void visit(boolean root, XSSimpleTypeDefinition obj) {
			if(!root) {
				usedSimpleTypeDefs.add(obj);
			}
		}

	}

}
