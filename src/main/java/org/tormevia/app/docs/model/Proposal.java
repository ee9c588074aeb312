/*
 * Proposed change to a stored file: build and parse write and read the source path, its hash, the
 * proposing user and the time in one shared order, and the id is a per-user file path derived from
 * the original's path.
 */
package org.tormevia.app.docs.model;

import org.tormevia.gdb.Top;
import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;
import org.tormevia.token.utils.Utils;

public class Proposal implements BigArrayCell, Top.TopId {
    public String originalFile;
    public String originalHash;
    public String user;
    public Long time;
    public String proposalData;
    public boolean outdated;

    @Override
    public void build(Bytes data) {
        // The write order here must match parse below field for field, or every later field would
        // be read from the wrong bytes.
        data.addString64(originalFile);
        data.addString64(originalHash);
        data.addString64(user);
        data.addLong(time);
    }
    @Override
    public void parse(Bytes data) {
        originalFile = data.readString64();
        originalHash = data.readString64();
        user = data.readString64();
        time = data.readLong();
    }

    @Override
    public String getId() {
        return getProposalFile();
    }

    public String getProposalFile() {
        // There is one proposal file per user and original file, and it doubles as the id, so a
        // second proposal by the same user on the same file maps to the same id.
        return getProposalDir() + "/" + user + "." + Utils.extractExtension(originalFile);
    }
    public String getProposalDir() {
        String filepath = Utils.extractFilepath(originalFile);
        String filename = Utils.extractFilename(originalFile);
        return filepath + filename + "/" + "proposal";
    }
}
